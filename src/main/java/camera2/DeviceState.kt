package camera2

/** Camera device states in which a scheduled reopen may run. */
enum class DeviceState { REOPENING, REOPENING_QUIRK }
