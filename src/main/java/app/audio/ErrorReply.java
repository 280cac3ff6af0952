/*
 * Error reply built by RecordTask: f takes the result and fails it with code record_failed, using
 * the throwable's message or, when that is null, its string form.
 */
package app.audio;

import k2.g_2;

import v2.l_2;

public final class ErrorReply implements l_2 {
        public ErrorReply(Throwable th) {
            this.error = th;
        }

        @Override
        public final Object f(Object obj) {
            d2.l_2 result = (d2.l_2) obj;
            String message = this.error.getMessage();
            result.b("record_failed", message == null ? String.valueOf(this.error) : message, null);
            return g_2.a;
        }

        public final Throwable error;
}
