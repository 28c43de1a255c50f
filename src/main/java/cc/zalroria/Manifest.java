package cc.zalroria;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name; it begins with this application's package name.
         */
        public static final java.lang.String C2D_MESSAGE="cc.zalroria.permission.C2D_MESSAGE";
    }

}
