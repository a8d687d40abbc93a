package vpn.service

import io.flutter.plugin.common.MethodChannel

/** The reply of one Dart call. */
typealias MethodResult = MethodChannel.Result
