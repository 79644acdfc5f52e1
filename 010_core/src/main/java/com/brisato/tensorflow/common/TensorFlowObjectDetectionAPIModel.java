package com.brisato.tensorflow.common;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;

import com.brisato.tensorflow.common.env.Logger;

import org.tensorflow.Graph;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TUint8;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A frozen graph from the TensorFlow Object Detection API, run with TensorFlow's Java API. It takes
 * "image_tensor" (uint8, 1 x size x size x 3, RGB) and gives "detection_boxes" (1 x N x 4, top,
 * left, bottom, right as fractions of the image), "detection_scores", "detection_classes" (label
 * line numbers) and "num_detections".
 */
public class TensorFlowObjectDetectionAPIModel implements Classifier {
    private static final Logger LOGGER = new Logger();
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static final String[] OUTPUT_NAMES =
            {"detection_boxes", "detection_scores", "detection_classes", "num_detections"};

    private final List<String> labels = new ArrayList<>();
    private int inputSize;
    private Graph graph;
    private Session session;
    private boolean logStats = false;

    private TensorFlowObjectDetectionAPIModel() {
    }

    private static InputStream open(AssetManager assetManager, String fileName) throws IOException {
        return assetManager.open(fileName.startsWith(ASSET_PREFIX) ? fileName.substring(ASSET_PREFIX.length()) : fileName);
    }

    /**
     * Reads the label list and the graph from the app's assets; a missing asset throws IOException.
     */
    public static Classifier create(AssetManager assetManager, String modelFilename, String labelFilename,
                                    int inputSize) throws IOException {
        TensorFlowObjectDetectionAPIModel d = new TensorFlowObjectDetectionAPIModel();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(open(assetManager, labelFilename)))) {
            String line;
            while ((line = br.readLine()) != null) {
                d.labels.add(line);
            }
        }
        ByteArrayOutputStream model = new ByteArrayOutputStream();
        try (InputStream in = open(assetManager, modelFilename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                model.write(buffer, 0, n);
            }
        }
        d.inputSize = inputSize;
        d.graph = new Graph();
        try {
            d.graph.importGraphDef(GraphDef.parseFrom(model.toByteArray()));
        } catch (IllegalArgumentException e) {
            d.graph.close();
            throw new IOException("not a detection graph: " + modelFilename, e);
        }
        d.session = new Session(d.graph);
        return d;
    }

    /**
     * The bitmap must be inputSize x inputSize. Detections come sorted by the model (best first),
     * their boxes in the bitmap's pixels.
     */
    @Override
    public List<Recognition> recognizeImage(Bitmap bitmap) {
        int[] pixels = new int[inputSize * inputSize];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] rgb = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            rgb[i * 3] = (byte) (pixels[i] >> 16);
            rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
            rgb[i * 3 + 2] = (byte) pixels[i];
        }
        long start = SystemClock.uptimeMillis();
        List<Recognition> recognitions = new ArrayList<>();
        try (TUint8 image = TUint8.tensorOf(Shape.of(1, inputSize, inputSize, 3), DataBuffers.of(rgb, true, false))) {
            Session.Runner runner = session.runner().feed("image_tensor", image);
            for (String name : OUTPUT_NAMES) {
                runner.fetch(name);
            }
            try (Result outputs = runner.run()) {
                TFloat32 boxes = (TFloat32) outputs.get(0);
                TFloat32 scores = (TFloat32) outputs.get(1);
                TFloat32 classes = (TFloat32) outputs.get(2);
                int count = (int) ((TFloat32) outputs.get(3)).getFloat(0);
                for (int i = 0; i < count; i++) {
                    RectF box = new RectF(boxes.getFloat(0, i, 1) * inputSize, boxes.getFloat(0, i, 0) * inputSize,
                            boxes.getFloat(0, i, 3) * inputSize, boxes.getFloat(0, i, 2) * inputSize);
                    int label = (int) classes.getFloat(0, i);
                    recognitions.add(new Recognition(label < labels.size() ? labels.get(label) : "???",
                            scores.getFloat(0, i), box));
                }
            }
        }
        if (logStats) {
            LOGGER.i("detection ran in %d ms, %d found", SystemClock.uptimeMillis() - start, recognitions.size());
        }
        return recognitions;
    }

    @Override
    public void enableStatLogging(boolean logStats) {
        this.logStats = logStats;
    }

    @Override
    public void close() {
        if (session != null) {
            session.close();
            graph.close();
            session = null;
            graph = null;
        }
    }

    @Override
    public boolean isClosed() {
        return session == null;
    }
}
