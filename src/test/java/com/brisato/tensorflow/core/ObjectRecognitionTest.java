package com.brisato.tensorflow.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.brisato.event.BrisatoEventManager;
import com.brisato.lib.vr.verify.BrisatoPluginManager;
import com.brisato.service.BrisatoCameraDevice;
import com.brisato.service.BrisatoCameraService;
import com.brisato.service.BrisatoService;
import com.brisato.tensorflow.common.Classifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.tensorflow.Graph;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.op.Ops;
import org.tensorflow.op.core.Placeholder;
import org.tensorflow.types.TUint8;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Object recognition in an app: every start is refused at the plugin gate (no pro key store, no
 * declared recognition plugin); behind it, a tiny detection graph made here finds a "cup" at 0.9
 * (and a "book" at 0.3, under the floor) in a bitmap and in a camera frame.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectRecognitionTest {
    private static final String MODEL = "h12_detect.pb";
    private static final String LABELS = "h12_labels.txt";

    private Context app;
    private final BrisatoTensorManager manager = BrisatoTensorManager.getInstance();
    private final List<Object> heard = new CopyOnWriteArrayList<>();
    private final BrisatoTensorCallback callback = new BrisatoTensorCallback() {
        public void onRecoginizeSuccess(List<Classifier.Recognition> results) { heard.add(results); }
        public void onRecognizeFailed(ErrorType error, String errorMsg) { heard.add(error); }
    };

    /** A frozen graph with the Object Detection API's tensor names: two fixed detections. */
    private static byte[] detectionGraph() {
        try (Graph graph = new Graph()) {
            Ops tf = Ops.create(graph);
            tf.withName("image_tensor").placeholder(TUint8.class, Placeholder.shape(Shape.of(1, -1, -1, 3)));
            tf.withName("detection_boxes").constant(new float[][][]{{{0.1f, 0.2f, 0.5f, 0.6f}, {0f, 0f, 1f, 1f}}});
            tf.withName("detection_scores").constant(new float[][]{{0.9f, 0.3f}});
            tf.withName("detection_classes").constant(new float[][]{{1f, 2f}});
            tf.withName("num_detections").constant(new float[]{2f});
            return graph.toGraphDef().toByteArray();
        }
    }

    @Before
    public void appWithTheModelInItsAssets() throws Exception {
        File apk = File.createTempFile("h12_assets", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + MODEL));
            zip.write(detectionGraph());
            zip.putNextEntry(new ZipEntry("assets/" + LABELS));
            zip.write("???\ncup\nbook\n".getBytes());
        }
        AssetManager assets = AssetManager.class.newInstance();
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
        // the app, with the model and labels in its assets
        app = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        manager.setTFFileName(MODEL, LABELS);
    }

    @After
    public void tearDown() {
        manager.destroy();
        BrisatoPluginManager.clear();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** What start and startRecognitionBitmap do once checkPluginVerify passes (never, here). */
    private void behindTheGate() {
        HandlerThread thread = new HandlerThread("brisato_recog");
        thread.start();
        ReflectionHelpers.setField(manager, "handlerThread", thread);
        ReflectionHelpers.setField(manager, "handler", new Handler(thread.getLooper()));
        ReflectionHelpers.setField(manager, "isStoped", false);
    }

    private void assertOneCup(Object results, RectF expected) {
        List<?> found = (List<?>) results;
        assertEquals(1, found.size());
        Classifier.Recognition cup = (Classifier.Recognition) found.get(0);
        assertEquals("cup", cup.getTitle());
        assertEquals(0.9f, cup.getConfidence(), 1e-6);
        RectF box = cup.getLocation();
        assertEquals(expected.left, box.left, 0.5f);
        assertEquals(expected.top, box.top, 0.5f);
        assertEquals(expected.right, box.right, 0.5f);
        assertEquals(expected.bottom, box.bottom, 0.5f);
    }

    @Test
    public void aBitmapIsRefusedAtTheGateAndBehindItTheCupIsFoundInBitmapCoordinates() throws Exception {
        manager.init(app, null);
        await(() -> manager.getModelFileData() != null);
        assertEquals(List.of("???", "cup", "book"), manager.getLabelsVector());

        Bitmap bitmap = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        manager.startRecognitionBitmap(bitmap, callback);
        assertEquals(List.of(BrisatoTensorCallback.ErrorType.NOT_DECLARE_OBJECT_RECOGINIZE_PLUGIN_ID), heard);

        heard.clear();
        behindTheGate();
        manager.previewWidth = bitmap.getWidth();
        manager.previewHeight = bitmap.getHeight();
        ReflectionHelpers.callInstanceMethod(manager, "createDetector");
        manager.processImage(bitmap);
        await(() -> !heard.isEmpty());
        // the box (0.2, 0.1)-(0.6, 0.5) of the 300 x 300 crop, on the 600 x 300 bitmap
        assertOneCup(heard.get(0), new RectF(120, 30, 360, 150));
    }

    @Test
    public void aMissingModelIsAModelLoadErrorAndNothingIsDetected() throws Exception {
        manager.setTFFileName("no_such_model.pb", LABELS);
        manager.init(app, null);
        manager.startRecognitionBitmap(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888), callback); // refused, keeps the callback
        heard.clear();
        behindTheGate();
        manager.previewWidth = 300;
        manager.previewHeight = 300;
        ReflectionHelpers.callInstanceMethod(manager, "createDetector");
        manager.processImage(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        Thread.sleep(200);
        assertEquals(List.of(BrisatoTensorCallback.ErrorType.MODEL_LOAD_ERROR), heard);
    }

    @Test
    public void cameraFramesAreRefusedAtTheGateAndBehindItTheCupIsFoundInPreviewCoordinates() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        manager.init(app, null);
        SurfaceTexture texture = new SurfaceTexture(0);
        manager.start(texture, callback);
        assertEquals(List.of(BrisatoTensorCallback.ErrorType.NOT_DECLARE_OBJECT_RECOGINIZE_PLUGIN_ID), heard);

        heard.clear();
        behindTheGate();
        ReflectionHelpers.setField(manager, "mSurfaceTexture", texture);
        BrisatoEventManager.getInstance().registerEventListener(manager.brisatoEventListener);
        BrisatoCameraService cameras = (BrisatoCameraService) BrisatoService.getBrisatoService(BrisatoService.TYPE.CAMERA, app);
        cameras.openCameraAsync(cameras.getCameraId(BrisatoCameraService.CAMERA_TYPE.HMD));
        await(() -> ReflectionHelpers.getField(manager, "cameraDevice") != null && (boolean) ReflectionHelpers.getField(manager, "previewSuccess"));
        BrisatoCameraDevice device = cameras.getCameraDevice("0");
        Camera camera = ReflectionHelpers.getField(device, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        await(() -> !heard.isEmpty());
        assertOneCup(heard.get(0), new RectF(0.2f * size.width, 0.1f * size.height, 0.6f * size.width, 0.5f * size.height));

        manager.stop();
        assertTrue(manager.isStoped());
        assertTrue(shadowOf(camera).isReleased());
        manager.destroy();
        assertNull(manager.getLabelsVector());
    }
}
