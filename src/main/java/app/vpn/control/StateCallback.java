package app.vpn.control;

import com.pelrevo.app.service.IStateCallback;

public final class StateCallback extends IStateCallback.Stub {
    @Override // com.pelrevo.app.service.IStateCallback
    public final void onStateChanged(String str) {
        kotlinx.coroutines.flow.MutableStateFlow requests = AppContainer.connectRequests;
        ConnectRequest request = AppContainer.parseState(str);
        // A state string parseState cannot map is dropped, and nothing reaches the flow.
        if (request == null) {
            return;
        }
        requests.setValue(request);
    }
}
