package com.elvator.common;

import android.content.Context;

public interface InfrastructureStateListener {
	void onInfrastructureStateChange(Context context, boolean running);
}
