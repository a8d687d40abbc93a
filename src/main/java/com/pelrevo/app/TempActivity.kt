/*
 * Turns START, STOP and CHANGE intent actions into VPN coroutines launched on GlobalState,
 * comparing the action against ActionResolver results, where the first match wins. When VPN
 * consent is needed, it shows the system dialog with request code 1001 and defers the start to
 * onActivityResult. Every handled path ends with finishAndRemoveTask, so the activity leaves no
 * task behind.
 */
package com.pelrevo.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.service.quicksettings.TileService
import app.vpn.bridge2.ActionResolver
import app.vpn.control.AppStates
import app.vpn.control.StartCoroutine
import app.vpn.control.StopCoroutine
import app.vpn.control.ToggleAction
import app.vpn.control.VpnStateCoroutine
import com.pelrevo.app.common.GlobalState
import com.pelrevo.app.services.FlClashXTileService

class TempActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        when (intent.action) {
            ActionResolver.actionFor(this, "START") -> {
                val consentIntent = VpnService.prepare(this)
                if (consentIntent != null) {
                    startActivityForResult(consentIntent, 1001)
                } else {
                    GlobalState.launch(StartCoroutine())
                    finishAndRemoveTask()
                }
            }
            ActionResolver.actionFor(this, "STOP") -> {
                GlobalState.launch(StopCoroutine())
                finishAndRemoveTask()
            }
            ActionResolver.actionFor(this, "CHANGE") -> {
                val consentIntent = VpnService.prepare(this)
                // CHANGE asks for consent only when the state is not START; when it already is
                // START, the toggle coroutine runs directly.
                if (consentIntent != null && AppStates.vpnState.state != ToggleAction.START) {
                    startActivityForResult(consentIntent, 1001)
                } else {
                    GlobalState.launch(VpnStateCoroutine())
                    finishAndRemoveTask()
                }
            }
            else -> {
                finishAndRemoveTask()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with any other request code leave the activity open.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                GlobalState.launch(StartCoroutine())
            } else {
                // On refusal the tile is asked to refresh its listening state, and any failure of
                // that request is ignored.
                runCatching {
                    TileService.requestListeningState(applicationContext,
                        ComponentName(applicationContext, FlClashXTileService::class.java)
                    )
                }
            }
            finishAndRemoveTask()
        }
    }
}
