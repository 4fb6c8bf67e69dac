// Stand-in for the Testin crash-report agent: there is no report service here, so init does nothing.
package com.testin.agent;

import android.content.Context;

public class TestinAgent {
	public static void init(Context context) {
	}
}
