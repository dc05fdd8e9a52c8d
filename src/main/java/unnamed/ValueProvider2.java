package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * Toma parámetros que describen el valor solicitado y devuelve los ajustes con los que trabajar
 */

public interface ValueProvider2 {

	/**
	 * Devolver verdadero si este proveedor de valor puede manejar el valor solicitado
	 *
	 * @param requestedValue El valor que se solicita.
	 *
	 * @return true si puede manejarlo
	 */
	boolean accepts(Object requestedValue);

	/**
	 * Crear los ajustes para el valor solicitado
	 *
	 * @param requestedValue Del que se solicita el valor
	 * @param width          Ancho solicitado.
	 * @param height         Alto solicitado.
	 * @param requestParams  Parámetros de la petición.
	 *
	 * @return Los ajustes.
	 */
	Settings create(Object requestedValue, int width, int height, RequestParams requestParams);

	public static class Settings {
		public final CacheKey key;
		public final List extras;
		public final CacheCallback callback;


		/**
		 * Without extras, the settings hold an immutable empty list.
		 */
		public Settings(CacheKey key, CacheCallback callback) {
			this(key, Collections.emptyList(), callback);
		}

		public Settings(CacheKey key, List extras, CacheCallback callback) {
			// Each argument goes through Preconditions3.checkNotNull before it is stored.
			this.key = (CacheKey) Preconditions3.checkNotNull(key);
			this.extras = (List) Preconditions3.checkNotNull(extras);
			this.callback = (CacheCallback) Preconditions3.checkNotNull(callback);

		}
	}
}
