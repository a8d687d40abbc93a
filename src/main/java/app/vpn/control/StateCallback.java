package app.vpn.control;

import com.pelrevo.app.service.IStateCallback;

public final class StateCallback extends IStateCallback.Stub {
    @Override // com.pelrevo.app.service.IStateCallback
    public final void onStateChanged(String str) {
        AppContainer appContainer = AppContainer.INSTANCE;
        kotlinx.coroutines.flow.MutableStateFlow scope = AppContainer.scope;
        ConnectRequest parseState = AppContainer.parseState(str);
        // A state string parseState cannot map is dropped, and nothing reaches the scope.
        if (parseState == null) {
            return;
        }
        scope.setValue(parseState);
    }
}
