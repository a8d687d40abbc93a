package vpn.service

/** The setting Dart's startVpn passes. */
class StartVpnSetting(val address: String?)
