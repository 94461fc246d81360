package com.lannotro.murmur

/** This computer's id for the store's activation slots. */
object MachineIdSupplier {
    fun machineId(): String = TODO()
}
