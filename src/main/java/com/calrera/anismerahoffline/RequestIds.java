/*
 * Counts up from 1 within a process, thread-safe through an atomic counter; values restart after
 * process restart.
 */
package com.calrera.anismerahoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents that differ only in extras stay apart.
 */
final class RequestIds {
   private static final AtomicInteger lastId = new AtomicInteger();

   private RequestIds() {
   }

   static int nextId() {
      return lastId.incrementAndGet();
   }
}
