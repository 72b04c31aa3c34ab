// Stand-in for the Google Play services client: build() logs what the client is built with; it
// never connects.
package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    private GoogleApiClient() {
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
            return new GoogleApiClient();
        }
    }
}
