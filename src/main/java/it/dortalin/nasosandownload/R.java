package it.dortalin.nasosandownload;

public final class R {
    private R() {
    }

    public static final class style {
        public static int TemaApp = 0x7f0b0004;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;

        private xml() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int logonasosan = 0x7f040006;

        private drawable() {
        }
    }

    public static final class string {
        public static int nomeapp = 0x7f0a0055;

        private string() {
        }
    }
}
