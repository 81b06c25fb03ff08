package app.util;

public final class Preconditions {
		/**
		 * Checks that the specified object reference is not {@code null}.
		 * 
		 * @param reference
		 *            the object reference to check for nullness
		 * @return {@code reference} if not {@code null}
		 * @throws NullPointerException
		 *             if {@code reference} is {@code null}
		 */
		public static <T> T checkNotNull(T reference) {
			if (reference == null)
				throw new NullPointerException();
			return reference;
		}

		/**
		 * Checks that the specified object reference is not {@code null}.
		 * 
		 * @param reference
		 *            the object reference to check for nullness
		 * @param errorMessage
		 *            the exception message, converted with {@link String#valueOf(Object)}
		 * @return {@code reference} if not {@code null}
		 * @throws NullPointerException
		 *             if {@code reference} is {@code null}
		 */

		public static <T> T checkNotNull(T reference, Object errorMessage) {
			if (reference == null) {
				throw new NullPointerException(String.valueOf(errorMessage));
			}
			return reference;
		}
		/**
		 * Returns the value so the check can sit inline; zero passes, any negative value throws
		 * without a message.
		 */
		public static int checkNonNegative(int number) {
			if (number < 0)
				throw new IllegalArgumentException();
			return number;
		}
}
