/*
 * b_2 holds an executor and four collaborators, all fixed at construction.
 */
package l3

import java.util.concurrent.Executor

class b_2(val executor: Executor, val backend: i3.e_2, val workScheduler: a6.e_2, val eventStore: n3.f_2, val guard: n3.f_2)
