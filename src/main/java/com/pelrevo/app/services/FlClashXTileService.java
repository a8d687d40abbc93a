/*
 * Shows the VPN run state on a Quick Settings tile and toggles it on tap. When listening starts,
 * it refreshes app state, redraws the tile once and registers a state observer. When listening
 * stops or the service is destroyed, it removes that observer and cancels any pending refresh
 * task. A tap flips the tile at once, then launches a start or stop coroutine on the global state.
 */
package com.pelrevo.app.services;

import tasks.SelectorTask;

import app.vpn.control.AppStates;
import app.vpn.control.StartCoroutine;
import app.vpn.control.StopCoroutine;
import app.vpn.control.ServiceState;

import observers.SelectorObserver;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.pelrevo.app.common.GlobalState;

public final class FlClashXTileService extends TileService {
    /**
     * Static so the 500 ms tap window is shared across instances; volatile so each read sees the
     * latest write.
     */
    public static volatile long lastClickTime = 0;

    public final SelectorObserver stateObserver = new SelectorObserver(this, 1);
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final SelectorTask refreshRunnable = new SelectorTask(this, 9);

    public static final int TILE_STATE_NONE = Tile.STATE_UNAVAILABLE;

    public final void updateTileState() {
        Tile qsTile = getQsTile();
        if (qsTile == null) {
            return;
        }
        // If the app state is unavailable, the tile shows as unavailable; otherwise only START
        // counts as active, so PENDING shows as inactive.
        qsTile.setState(!AppStates.isAvailable()
                ? TILE_STATE_NONE
                : AppStates.runState.getValue() == ServiceState.START ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        qsTile.updateTile();
    }

    @Override // android.service.quicksettings.TileService
    public final void onClick() {
        Tile qsTile = getQsTile();
        if (qsTile == null) return;

        if (AppStates.runState.getValue() == ServiceState.PENDING) return;

        // Ignore clicks arriving within 500 ms of the previous one
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - lastClickTime < 500) return;
        // Only accepted taps move the window: after taps at 1000 and 1300 ms it still holds 1000,
        // so a tap at 1600 ms is accepted.
        lastClickTime = currentTime;

        // The tile is redrawn before the coroutine runs; an unavailable tile matches neither case,
        // so the tap does nothing.
        switch (qsTile.getState()) {
            case Tile.STATE_INACTIVE:
                qsTile.setState(Tile.STATE_ACTIVE);
                qsTile.updateTile();
                GlobalState.INSTANCE.launch(new StartCoroutine());
                break;
            case Tile.STATE_ACTIVE:
                qsTile.setState(Tile.STATE_INACTIVE);
                qsTile.updateTile();
                GlobalState.INSTANCE.launch(new StopCoroutine());
                break;
        }
    }

    @Override // android.app.Service
    public final void onDestroy() {
        this.handler.removeCallbacks(this.refreshRunnable);
        AppStates.stateChanges.removeListener(this.stateObserver);
        super.onDestroy();
    }

    @Override // android.service.quicksettings.TileService
    public final void onStartListening() {
        super.onStartListening();
        AppStates.refresh();
        updateTileState();
        AppStates.stateChanges.addListener(this.stateObserver);
    }

    @Override // android.service.quicksettings.TileService
    public final void onStopListening() {
        this.handler.removeCallbacks(this.refreshRunnable);
        AppStates.stateChanges.removeListener(this.stateObserver);
        super.onStopListening();
    }
}
