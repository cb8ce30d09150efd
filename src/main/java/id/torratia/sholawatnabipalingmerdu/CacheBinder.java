/*
 * Lets a client bound to a service reach that service's instance directly, typed as T; this works
 * only for a client in the same process.
 */
package id.torratia.sholawatnabipalingmerdu;

import android.os.Binder;

/**
 * The binder a service returns from onBind. It holds that service, so a bound client can call it.
 */
public class CacheBinder<T> extends Binder {

  private final T service;

  public CacheBinder(T service) {
    this.service = service;
  }

  public T getService() {
    return service;
  }
}
