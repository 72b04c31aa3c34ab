// Stand-in for the Google Play services client: build() logs what the client is built with and
// connect() logs the view its popups would show on; nothing is contacted.
package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    private final View viewForPopups;

    private GoogleApiClient(View viewForPopups) {
        this.viewForPopups = viewForPopups;
    }

    public void connect() {
        Log.i("GoogleApiClient", "connect popups on " + viewForPopups);
    }

    public static final class Builder {

        private final List<Object> apisAndScopes = new ArrayList<>();
        private View viewForPopups;

        public Builder(Context context) {
        }

        public Builder setViewForPopups(View view) {
            viewForPopups = view;
            return this;
        }

        public Builder addApi(Api api) {
            apisAndScopes.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            apisAndScopes.add(scope.getScopeUri());
            return this;
        }

        public GoogleApiClient build() {
            Log.i("GoogleApiClient", "build " + apisAndScopes + " popups on " + viewForPopups);
            return new GoogleApiClient(viewForPopups);
        }
    }
}
