package v1

/** The setting Dart's startVpn passes. */
class ImageWriterHolder(val address: String?)
