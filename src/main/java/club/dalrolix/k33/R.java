package club.dalrolix.k33;

public final class R {
	public static final class drawable {
		public static final int bolt = 0x7f020000;
	}

	public static final class mipmap {
		public static final int launcher = 0x7f030000;
	}

	public static final class string {
		public static final int app_name = 0x7f040000;
	}

	public static final class xml {
		public static final int network_security = 0x7f060000;
	}

	public static final class style {
		public static final int Training = 0x7f050000;
	}

	public static final class color {
		public static final int night = 0x7f010000;
	}
}
