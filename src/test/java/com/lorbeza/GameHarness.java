package com.lorbeza;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.vending.billing.InAppBillingService;
import com.lorbeza.engine.application.ActivityManager;
import com.lorbeza.engine.application.GameActivity;
import com.lorbeza.engine.application.IActivityStateListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.Engine;

import static org.robolectric.Shadows.shadowOf;

// The device's part shared by the start and the tests: launching GameActivity, creating its surface, reading the engine record.
public final class GameHarness {
	public final ActivityController<GameActivity> controller;
	public final GameActivity activity;

	private GameHarness(Intent intent) {
		Engine.clear();
		installBilling();
		ReflectionHelpers.setStaticField(ActivityManager.class, "m_activityStateListener", new ArrayList<IActivityStateListener>());
		controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		activity = controller.get();
	}

	// GameActivity launched with the intent (null: as the splash screen starts it), its surface not created yet.
	public static GameHarness launch(Intent intent) {
		return new GameHarness(intent);
	}

	// GameActivity launched and its surface created, as the window system does.
	public static GameHarness start() {
		GameHarness game = launch(null);
		game.createSurface();
		return game;
	}

	// The device's Play Store: the billing stand-in, reset to knowing no product and answering unpaid.
	public static void installBilling() {
		InAppBillingService.reset();
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		bind.setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = InAppBillingService.class.getName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), new InAppBillingService(app));
	}

	public SurfaceView surfaceView() {
		return ReflectionHelpers.getField(activity, "m_surfaceView");
	}

	public void createSurface() {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView()).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		ShadowLooper.idleMainLooper();
	}

	// The names of the engine calls recorded so far, in order.
	public static List<String> calls() {
		List<String> names = new ArrayList<String>();
		synchronized (Engine.calls) {
			for (Engine.Call call : Engine.calls) {
				names.add(call.name);
			}
		}
		return names;
	}
}
