package b0

// The batch handler: hands all that the buffer holds to the emitter as one batch.
class u_2(private val emitter: z6.l_2) {
  fun invoke(buffer: ArrayDeque<Any?>) {
    // The emitter gets a copy, so clearing the buffer afterwards leaves the batch intact.
    emitter.c(ArrayList(buffer))
    buffer.clear()
  }
}

class i0_2

class o_2
