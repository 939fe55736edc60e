package com.solmenix.ips.position;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class PredictionScheduler {
    private Runnable tickTask;
    private Predictor predictor;
    private Handler handler;
    private PredictionCallback listener;
    private PredictionRequest pendingRequest;

    private boolean running = false;
    private int tickCount = 0;

    public  PredictionScheduler(Predictor predictor, Handler handler, PredictionCallback listener) {
        this.predictor = predictor;
        this.handler = handler;
        this.listener = listener;
        tickTask = new Runnable() {
            @Override
            public void run() {
                // Every fifth tick without a new request stops the task; request() resets the
                // count. From a request, ticks at 100 ms, 1.1 s, 2.1 s and 3.1 s predict, and the
                // one at 4.1 s stops.
                if (++tickCount % 5 == 0) {
                    stop();
                } else {
                    if (PredictionScheduler.this.listener != null) {
                        // Predicts even without a fresh request; predict() then passes null inputs
                        // and confidence -1.
                        PredictionScheduler.this.listener.onPredicted(predict(pendingRequest));
                    }

                    // Get rid of the latest request, to be renewed when request
                    // is invoked again
                    pendingRequest = null;

                    // Re-post the Runnable to the Handler
                    PredictionScheduler.this.handler.postDelayed(this, 1000L);
                }
            }
        };
    }

    // Collects the non-null predicted points for the given request
    private List<Point> predict(PredictionRequest request) {
        List<Point> points = new ArrayList<>();
        if (predictor == null) {
            return points;
        }
        // The casts require the predictor to be a PositionWrapper; any other Predictor fails here.
        Point[] results = request == null
                ? ((PositionWrapper) predictor).predictPositions(null, null, -1)
                : ((PositionWrapper) predictor).predictPositions(request.point,
                    request.velocity, request.horizon);
        for (Point point : results) {
            if (point != null) {
                points.add(point);
            }
        }
        return points;
    }

    /**
     * Stores the latest prediction input and starts the periodic prediction task if needed.
     */
    public void request(Point previousPoint, Velocity velocity, double horizon) {
        // The newest request always replaces an unconsumed one; only the latest feeds the next
        // tick.
        pendingRequest = (new PredictionRequest(previousPoint, velocity, horizon));
        if (!running) {
            // These two parameters should not be null,
            // but if they are, we just don't do anything
            if (previousPoint == null || velocity == null) {
                pendingRequest = null;
            } else if (!(running)) {
                handler.postDelayed(tickTask, 100L);
                running = true;
            }
        }
        // Reset the tick count so the task keeps running while requests arrive
        tickCount = 0;
    }

    public void stop() {
        // Native prediction state is reset only when actually going from running to stopped, so
        // repeated calls do nothing.
        if (running) {
            handler.removeCallbacks(tickTask);
            running = false;
            pendingRequest = null;
            ((PositionWrapper) predictor).resetPredictionNative();
        }
    }

    private class PredictionRequest {
        Point point;
        Velocity velocity;
        double horizon;
        PredictionRequest(Point p, Velocity v, double cf) {
            point = p;
            velocity = v;
            horizon = cf;
        }
    }

    public interface PredictionCallback {
        void onPredicted(List<Point> latestPredictions);
    }

}
