/*
 * Lazily builds one ContextService under a lock on INSTANCE and returns that same service on every
 * later call.
 */
package app.instance;

import service.ContextService;

import android.content.Context;

public final class SharedInstance {

  public static final SharedInstance INSTANCE = new SharedInstance();

  public ContextService helper;

  public static ContextService getInstance(Context context) {
    synchronized (INSTANCE) {
      if (INSTANCE.helper == null) {
        // Uses the application context when present, otherwise the passed context.
        Context appCtx =
            context.getApplicationContext() != null ? context.getApplicationContext() : context;
        INSTANCE.helper = new ContextService(appCtx);
      }
      return INSTANCE.helper;
    }
  }
}
