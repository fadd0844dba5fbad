package app.display;

public final class ResourceIds {
   /**
    * Compile-time constant, so Java inlines it into callers and changing it requires recompiling
    * them.
    */
   public static final int overlayLayoutId = 2131296371;
}
