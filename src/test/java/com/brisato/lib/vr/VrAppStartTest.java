package com.brisato.lib.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;

import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.standin.NativeVRCoreStandIn;
import com.brisato.standin.VRSystemServiceStandIn;
import com.brisato.vrconfig.NVRConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * A VR app's start (001–005): the app's activity declares the NVR category and shows a
 * BrisatoVRView with its renderer; Robolectric is the host and the natives return defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class VrAppStartTest {

    /** The app's signing certificate (self-signed, made for this test). */
    private static final String APP_CERTIFICATE = "MIIBNzCB4qADAgECAgkAkraua0GN5/0wDQYJKoZIhvcNAQELBQAwDjEMMAoGA1UEAxMDYXBwMCAXDTI2MTIxNzE0NDcwMVoYDzIxMjYxMTIzMTQ0NzAxWjAOMQwwCgYDVQQDEwNhcHAwXDANBgkqhkiG9w0BAQEFAANLADBIAkEAqMnG0rT3aUcpRGPG8xqQ4ixsnjbAxnNfGDQ6dHYzgbYgvb1ExMlH6a61/UUgORDWxOQXg2PLb9mZ6d3/AHqApQIDAQABoyEwHzAdBgNVHQ4EFgQU7zAn3P2PrdGGJBfgRmmcwniu+YEwDQYJKoZIhvcNAQELBQADQQAcTkpcAtAUkFGaEvy9tC8lrFh2btf8txzdZgODOFoJBcW5mTD3EalGIMtjsej8VTJX48Poj7zkwrMXqZQZggrF";

    /** The app: a BrisatoVRActivity, as the SDK's apps are written. */
    public static class VrApp extends BrisatoVRActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            BrisatoVRView view = new BrisatoVRView(this);
            view.setNVRRenderer(new EyeRecorder());
            setNVRView(view);
            setContentView(view);
        }
    }

    /** An app that shows the view in its own activity. */
    public static class ViewApp extends Activity {
        final EyeRecorder renderer = new EyeRecorder();
        BrisatoVRView view;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            view = new BrisatoVRView(this);
            view.setNVRRenderer(renderer);
            setContentView(view);
        }
    }

    static class EyeRecorder implements NVRStereoRenderer {
        final List<String> calls = new ArrayList<>();
        public void onSurfaceCreated(EGLConfig config) { calls.add("created"); }
        public void onSurfaceChanged(int width, int height) { calls.add("changed " + width + "x" + height); }
        public void onPreFrame(HeadInfo headInfo) { calls.add("pre"); }
        public void onDrawEye(NVREye eye) { calls.add("eye " + (eye == null ? "none" : eye.getType())); }
        public void onFinFrame() { calls.add("fin"); }
        public void onRendererShutdown() { calls.add("shutdown"); }
    }

    /** The app's manifest declares the activity with the NVR category. */
    public static void declareNvr(Class<? extends Activity> activity) {
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory("com.brisato.intent.category.NVR");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    /** The vendor ROM's VR system service, registered on the context as the ROM registers it. */
    public static void installVendorService(ContextWrapper context, VRSystemServiceStandIn system) {
        ((ShadowContextImpl) Shadow.extract(context.getBaseContext())).setSystemService(BrisatoVR.VR_SERVICE_NAME, system);
    }

    /** The app is signed (with APP_CERTIFICATE). */
    public static void signTheApp() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[] {new Signature(Base64.getDecoder().decode(APP_CERTIFICATE))};
    }

    @Before
    public void declareCategory() {
        declareNvr(VrApp.class);
        declareNvr(ViewApp.class);
    }

    @Test
    public void aPlainPhoneRefusesTheAppWithoutAToken() {
        try {
            Robolectric.buildActivity(VrApp.class).setup();
            fail("the token check let the app start");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("VerifyTokenData failed"));
        }
    }

    @Test
    public void onACardboardLevelSystemTheViewRendersTheAppsEyes() {
        VRSystemServiceStandIn system = new VRSystemServiceStandIn();
        system.parameters.put("nvr.sdk.level", "1");
        installVendorService(RuntimeEnvironment.getApplication(), system);
        // the app is signed, but was not launched with a token: the view runs with VR off
        signTheApp();
        ViewApp app = Robolectric.buildActivity(ViewApp.class).setup().get();
        assertTrue(app.view.getBrisatoVRService() instanceof BrisatoVRServiceCardboard);
        assertEquals("true", system.parameters.get("inVR." + app.getPackageName()));

        // what the GL thread would call; with VR off the one eye has no stereo eye, and the
        // service hands the app twice the eye width it gets
        GLSurfaceView.Renderer gl = ReflectionHelpers.getField(app.view, "mRenderer");
        gl.onSurfaceCreated(null, null);
        gl.onSurfaceChanged(null, 1920, 1080);
        gl.onDrawFrame(null);
        assertEquals(List.of("created", "changed 3840x1080", "pre", "eye none", "fin"), app.renderer.calls);
    }

    @Test
    public void onTheVendorOsTheGlServiceDrawsTheAppsEyesFromTheHeadsetConfig() {
        VRSystemServiceStandIn system = new VRSystemServiceStandIn();
        NVRConfig headset = new NVRConfig();
        headset.setLens_ipd(0.066f);
        system.config = headset.getNativeData();
        installVendorService(RuntimeEnvironment.getApplication(), system);
        BrisatoVR.destroyBrisatoVRService();
        NativeVRCoreStandIn.servicePtr = 7; // the core is started; its tracker has the head turned 30°
        NativeVRCoreStandIn.headPose = new float[16];
        Matrix.setRotateM(NativeVRCoreStandIn.headPose, 0, 30, 0, 1, 0);
        float[][] matrices = new float[4][]; // per eye: perspective, view
        EyeRecorder renderer = new EyeRecorder() {
            @Override
            public void onDrawEye(NVREye eye) {
                super.onDrawEye(eye);
                matrices[2 * eye.getType()] = eye.getPerspectiveMatrix().clone();
                matrices[2 * eye.getType() + 1] = eye.getView().clone();
            }
        };
        try {
            // behind the token check that refuses a plain app's activity: the view in a context with
            // no activity, its frame driven as the GL thread would
            BrisatoVRView view = new BrisatoVRView(RuntimeEnvironment.getApplication());
            view.setNVRRenderer(renderer);
            assertTrue(view.getBrisatoVRService() instanceof BrisatoVRServiceGL);
            GLSurfaceView.Renderer gl = ReflectionHelpers.getField(view, "mRenderer");
            gl.onSurfaceChanged(null, 1920, 1080);
            assertEquals(List.of("changed 1920x1080"), renderer.calls);
            // a second frame after the app is paused and resumed keeps the headset's config
            for (int frame = 0; frame < 2; frame++) {
                if (frame == 1) {
                    view.onPause();
                    view.onResume();
                }
                renderer.calls.clear();
                gl.onDrawFrame(null);
                // the platform (no left-to-right refresh) has the right eye drawn first
                assertEquals(List.of("pre", "eye 1", "eye 0", "fin"), renderer.calls);
                for (int eye = 0; eye < 2; eye++) {
                    float[] perspective = matrices[2 * eye];
                    float[] eyeView = matrices[2 * eye + 1];
                    // the config's 45° each way, near at its screen-to-lens distance
                    assertEquals(1f, perspective[0], 1e-6f);
                    assertEquals(-2 * 1000 * 0.042f / (1000 - 0.042f), perspective[14], 1e-6f);
                    // the head's rotation, then half the headset's lens distance to each side
                    assertEquals((float) Math.cos(Math.toRadians(30)), eyeView[0], 1e-6f);
                    assertEquals(eye == 0 ? 0.033f : -0.033f, eyeView[12], 1e-6f);
                }
            }
        } finally {
            NativeVRCoreStandIn.reset();
        }
    }
}
