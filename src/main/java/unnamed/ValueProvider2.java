package unnamed;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.util.Preconditions;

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
	Settings create(Object requestedValue, int width, int height, Options requestParams);

	public static class Settings {
		public final Key key;
		public final List extras;
		public final DataFetcher callback;


		/**
		 * Without extras, the settings hold an immutable empty list.
		 */
		public Settings(Key key, DataFetcher callback) {
			this(key, Collections.emptyList(), callback);
		}

		public Settings(Key key, List extras, DataFetcher callback) {
			// Each argument goes through Preconditions.checkNotNull before it is stored.
			this.key = (Key) Preconditions.checkNotNull(key);
			this.extras = (List) Preconditions.checkNotNull(extras);
			this.callback = (DataFetcher) Preconditions.checkNotNull(callback);

		}
	}
}
