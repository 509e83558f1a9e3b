package di

interface Factory : inject.Provider
