package unnamed;

public final class ResumeWithException extends s22 {
   public final iv continuation;

   @Override
   public Object invoke(Object cause) {
      // The cast throws ClassCastException if the argument is not a Throwable.
      this.v((Throwable)cause);
      return nx4.a;
   }

   @Override
   public void v(Throwable cause) {
      iv continuation = this.continuation;
      continuation.I(continuation.w(this.w()));
   }

   public ResumeWithException(iv continuation) {
      this.continuation = continuation;
   }
}
