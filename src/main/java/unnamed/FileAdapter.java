package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for file rows. Rows are matched by URI, and row, edit and delete clicks go to the
 * supplied callbacks.
 */
public final class FileAdapter extends ListAdapter<FileItem, FileAdapter.FileViewHolder> {

	public static final FileDiffCallback DIFF_CALLBACK = new FileDiffCallback();

	public final FileClickListeners listener;

	public FileAdapter(FileClickListeners onClickListener) {
		super(DIFF_CALLBACK);
		this.listener = onClickListener;
	}

	public final class FileViewHolder extends RecyclerView.ViewHolder {
		public final FileItemBinding binding;

		public FileViewHolder(FileItemBinding binding) {
			super(binding.getRoot());
			this.binding = binding;
		}

		/**
		 * The popup is anchored to the row's menu button, not to the view that was clicked.
		 */
		public static final void showPopupMenu(FileViewHolder holder, FileAdapter adapter, FileItem file, View view) {
			u02.g(holder, "this$0");
			u02.g(adapter, "this$1");
			u02.g(file, "$file");
			PopupMenu popup = new PopupMenu(holder.binding.getRoot().getContext(), holder.binding.menuButton);
			popup.inflate(2131689474);
			popup.setOnMenuItemClickListener(item -> handleMenuItem(adapter, file, item));
			popup.show();
		}

		/**
		 * Returns true for every item, so the click counts as handled even when its id matches
		 * neither action.
		 */
		public static final boolean handleMenuItem(FileAdapter adapter, FileItem file, MenuItem item) {
			u02.g(adapter, "this$0");
			u02.g(file, "$file");
			int itemId = item.getItemId();
			if (itemId == 2131362268) {
				adapter.listener.notifyDelete(file);
			} else if (itemId == 2131362328) {
				adapter.listener.notifyEdit(file);
			}
			return true;
		}

		public final void bind(FileItem file) {
			u02.g(file, "file");
			this.binding.fileName.setText(file.getName());
			this.binding.fileInfo.setText(file.getDetails());
			ShapeableImageView imagePreview = this.binding.imagePreview;
			u02.f(imagePreview, "binding.imagePreview");
			Context context = this.binding.getRoot().getContext();
			Uri uri = file.getUri();
			System.out.println(uri);
			// Files passing the "image/" MIME check get a decoded bitmap preview. A failed decode
			// falls back to a background resource.
			if (gh4.J(file.getMimeType(), "image/", false, 2, null)) {
				FileAdapter fileAdapter = FileAdapter.this;
				u02.f(context, "context");
				Bitmap bitmap = fileAdapter.decodeImage(context, uri);
				imagePreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
				if (bitmap != null) {
					Bitmap bitmap2 = bitmap;
					imagePreview.setImageBitmap(bitmap2);
				} else {
					imagePreview.setBackgroundResource(2131230869);
				}
			} else if (new File(context.getFilesDir().getAbsolutePath() + File.separator + file.getName()).exists()) {
				imagePreview.setBackgroundResource(2131230934);
			} else {
				imagePreview.setBackgroundResource(2131230869);
			}
			// The listener is reassigned on every bind, so a recycled holder always acts on its
			// current file.
			this.binding.menuButton.setOnClickListener(view -> showPopupMenu(this, FileAdapter.this, file, view));
		}
	}

	public static final class FileDiffCallback extends DiffUtil.ItemCallback<FileItem> {
		@Override
		public boolean areItemsTheSame(FileItem oldItem, FileItem newItem) {
			u02.g(oldItem, "oldItem");
			u02.g(newItem, "newItem");
			// Identity is the URI alone. Two items with the same URI are the same row even if
			// other fields differ.
			return u02.b(oldItem.getUri(), newItem.getUri());
		}

		@Override
		public boolean areContentsTheSame(FileItem oldItem, FileItem newItem) {
			u02.g(oldItem, "oldItem");
			u02.g(newItem, "newItem");
			// Compares the whole items, while areItemsTheSame compares only their URIs.
			return u02.b(oldItem, newItem);
		}
	}

	/**
	 * Bundles three callbacks; each notify method forwards the file to exactly one of them.
	 */
	public static final class FileClickListeners {
		public final df1 clickListener;
		public final df1 editClickListener;
		public final df1 deleteClickListener;

		public FileClickListeners(df1 clickListener, df1 editClickListener, df1 deleteClickListener) {
			u02.g(clickListener, "clickListener");
			u02.g(editClickListener, "editClickListener");
			u02.g(deleteClickListener, "deleteClickListener");
			this.clickListener = clickListener;
			this.editClickListener = editClickListener;
			this.deleteClickListener = deleteClickListener;
		}

		public final void notifyClick(FileItem file) {
			u02.g(file, "file");
			this.clickListener.invoke(file);
		}

		public final void notifyDelete(FileItem file) {
			u02.g(file, "file");
			this.deleteClickListener.invoke(file);
		}

		public final void notifyEdit(FileItem file) {
			u02.g(file, "file");
			this.editClickListener.invoke(file);
		}
	}

	/**
	 * Returns null only on FileNotFoundException. Other I/O errors reach the caller unwrapped,
	 * although they are checked.
	 */
	public final Bitmap decodeImage(Context context, Uri imageUri) {
		try {
			// ImageDecoder exists from API 28, so older versions use MediaStore's bitmap loader.
			if (Build.VERSION.SDK_INT < 28) {
				return MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
			}
			ImageDecoder.Source source = ImageDecoder.createSource(context.getContentResolver(), imageUri);
			u02.f(source, "createSource(context.contentResolver, imageUri)");
			return ImageDecoder.decodeBitmap(source);
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			// sneakyThrow never returns; the throw statement only marks this path as ending.
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception as is, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at runtime, so the original exception object propagates unchanged.
		throw (T) thrown;
	}

	public static final void handleItemClick(FileAdapter adapter, FileItem file, View view) {
		u02.g(adapter, "this$0");
		FileClickListeners clickListeners = adapter.listener;
		u02.f(file, "file");
		clickListeners.notifyClick(file);
	}

	@Override
	public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		u02.g(parent, "parent");
		FileItemBinding binding = FileItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
		u02.f(binding, "inflate(LayoutInflater.f\u2026.context), parent, false)");
		return new FileViewHolder(binding);
	}

	@Override
	public void onBindViewHolder(FileViewHolder holder, int position) {
		u02.g(holder, "holder");
		FileItem file = getItem(position);
		// The listener captures the item fetched for this position during this bind.
		holder.itemView.setOnClickListener(view -> handleItemClick(this, file, view));
		u02.f(file, "file");
		holder.bind(file);
	}

	@Override
	public void submitList(List<FileItem> list) {
		// Copying makes each submission a new list instance. ListAdapter ignores a list identical
		// to the current one, and null clears the rows.
		super.submitList(list == null ? null : new ArrayList<>(list));
	}
}
