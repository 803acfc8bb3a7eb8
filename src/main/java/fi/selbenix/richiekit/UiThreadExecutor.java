package fi.selbenix.richiekit;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Executor that runs its tasks on the main thread, posted in order to the main looper.
 */
public class UiThreadExecutor implements Executor
{
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command)
    {
        // Posts even when already on the main thread, so the task never runs inside execute.
        mHandler.post(command);
    }
}
