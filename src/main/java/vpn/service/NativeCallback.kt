package vpn.service

/** Told when the service stops or resets during a quick start. */
interface NativeCallback {
    fun onServiceStop()

    fun onServiceReset()

    abstract class Stub : NativeCallback
}
