/*
 * Shows attached files in a RecyclerView, one row per AttachedFile, with a preview chosen from the
 * MIME type and from whether the name exists in app storage. submitList hands a fresh copy to
 * ListAdapter, which diffs it through FileDiffCallback. onCreateViewHolder inflates rows, and
 * onBindViewHolder wires the row click and then calls FileViewHolder.bind. The row's menu button
 * opens a popup whose edit and delete items, like the row click, end in one of the three callbacks
 * held in FileClickListeners.
 */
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

import com.tordador.cuadernoprofesor.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * List adapter for file rows. Rows are matched by URI, and row, edit and delete clicks go to the
 * supplied callbacks.
 */
public final class AttachedFilesAdapter extends ListAdapter<AttachedFile, AttachedFilesAdapter.FileViewHolder> {

	/**
	 * Shared by every adapter; it holds no state, so one instance serves them all.
	 */
	public static final FileDiffCallback DIFF_CALLBACK = new FileDiffCallback();

	public final FileClickListeners listener;

	/**
	 * ListAdapter keeps DIFF_CALLBACK and uses it for every later submitList.
	 */
	public AttachedFilesAdapter(FileClickListeners onClickListener) {
		super(DIFF_CALLBACK);
		this.listener = onClickListener;
	}

	/**
	 * Inner class so that bind can reach this adapter's decodeImage; it holds the row's view
	 * binding.
	 */
	public final class FileViewHolder extends RecyclerView.ViewHolder {
		public final FileItemBinding binding;

		public FileViewHolder(FileItemBinding binding) {
			super(binding.getRoot());
			this.binding = binding;
		}

		/**
		 * The popup is anchored to the row's menu button, not to the view that was clicked.
		 */
		public static final void showPopupMenu(FileViewHolder holder, AttachedFilesAdapter adapter, AttachedFile file, View view) {
			// showPopupMenu and handleMenuItem are static and take the holder and adapter as
			// arguments, so the lambdas pass them in explicitly.
			Intrinsics.checkNotNullParameter(holder, "this$0");
			Intrinsics.checkNotNullParameter(adapter, "this$1");
			Intrinsics.checkNotNullParameter(file, "$file");
			PopupMenu popup = new PopupMenu(holder.binding.getRoot().getContext(), holder.binding.menuButton);
			// The menu resource must define the delete and edit ids that handleMenuItem checks
			// for; any other id does nothing.
			popup.inflate(R.menu.menu_attached_file);
			// The file is captured when the popup opens, so the chosen action applies to the row's
			// file at that moment.
			popup.setOnMenuItemClickListener(item -> handleMenuItem(adapter, file, item));
			popup.show();
		}

		/**
		 * Returns true for every item, so the click counts as handled even when its id matches
		 * neither action.
		 */
		public static final boolean handleMenuItem(AttachedFilesAdapter adapter, AttachedFile file, MenuItem item) {
			Intrinsics.checkNotNullParameter(adapter, "this$0");
			Intrinsics.checkNotNullParameter(file, "$file");
			int itemId = item.getItemId();
			if (itemId == R.id.delete) {
				adapter.listener.notifyDelete(file);
			} else if (itemId == R.id.edit) {
				adapter.listener.notifyEdit(file);
			}
			return true;
		}

		/**
		 * Fills in the name and FECHA text, chooses the preview, then rebinds the menu button; the
		 * click on the whole row is set by onBindViewHolder, not here.
		 */
		public final void bind(AttachedFile file) {
			Intrinsics.checkNotNullParameter(file, "file");
			this.binding.fileName.setText(file.getFileName());
			this.binding.fileInfo.setText(file.getFecha());
			ShapeableImageView imagePreview = this.binding.imagePreview;
			Intrinsics.checkNotNullExpressionValue(imagePreview, "binding.imagePreview");
			Context context = this.binding.getRoot().getContext();
			Uri uri = file.getUri();
			System.out.println(uri);
			// Files passing the "image/" MIME check get a decoded bitmap preview. A failed decode
			// falls back to a background resource.
			imagePreview.setImageDrawable(null);
			// With ignoreCase false, "image/png" gets a preview, while "IMAGE/PNG" goes on to the
			// stored-file check.
			if (StringsKt.startsWith(file.getMimeType(), "image/", false)) {
				AttachedFilesAdapter fileAdapter = AttachedFilesAdapter.this;
				Intrinsics.checkNotNullExpressionValue(context, "context");
				// Decoding runs during the bind, on the thread that binds, and nothing is cached,
				// so every rebind decodes the Uri again.
				Bitmap bitmap = fileAdapter.decodeImage(context, uri);
				imagePreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
				if (bitmap != null) {
					Bitmap bitmap2 = bitmap;
					imagePreview.setImageBitmap(bitmap2);
				} else {
					// The decode failed, so the generic file icon is set as the background while
					// the image drawable stays cleared.
					imagePreview.setBackgroundResource(R.drawable.ic_attached_file);
				}
			} else if (new File(context.getFilesDir().getAbsolutePath() + File.separator + file.getFileName()).exists()) {
				imagePreview.setBackgroundResource(R.drawable.ic_attached_file_stored);
			} else {
				imagePreview.setBackgroundResource(R.drawable.ic_attached_file);
			}
			// The listener is reassigned on every bind, so a recycled holder always acts on its
			// current file.
			this.binding.menuButton.setOnClickListener(view -> showPopupMenu(this, AttachedFilesAdapter.this, file, view));
		}
	}

	/**
	 * Lets ListAdapter work out which rows were added, removed, moved or changed between two
	 * submitted lists.
	 */
	public static final class FileDiffCallback extends DiffUtil.ItemCallback<AttachedFile> {
		@Override
		public boolean areItemsTheSame(AttachedFile oldItem, AttachedFile newItem) {
			Intrinsics.checkNotNullParameter(oldItem, "oldItem");
			Intrinsics.checkNotNullParameter(newItem, "newItem");
			// Identity is the URI alone. Two items with the same URI are the same row even if
			// other fields differ.
			return Intrinsics.areEqual(oldItem.getUri(), newItem.getUri());
		}

		@Override
		public boolean areContentsTheSame(AttachedFile oldItem, AttachedFile newItem) {
			Intrinsics.checkNotNullParameter(oldItem, "oldItem");
			Intrinsics.checkNotNullParameter(newItem, "newItem");
			// Compares the whole items, while areItemsTheSame compares only their URIs.
			return Intrinsics.areEqual(oldItem, newItem);
		}
	}

	/**
	 * Bundles three callbacks; each notify method forwards the file to exactly one of them.
	 */
	public static final class FileClickListeners {
		/**
		 * Called by notifyClick for a tap anywhere on the row; edit and delete come from the popup
		 * menu instead.
		 */
		public final Function1<AttachedFile, Unit> clickListener;
		public final Function1<AttachedFile, Unit> editClickListener;
		public final Function1<AttachedFile, Unit> deleteClickListener;

		public FileClickListeners(Function1<AttachedFile, Unit> clickListener, Function1<AttachedFile, Unit> editClickListener, Function1<AttachedFile, Unit> deleteClickListener) {
			Intrinsics.checkNotNullParameter(clickListener, "clickListener");
			Intrinsics.checkNotNullParameter(editClickListener, "editClickListener");
			Intrinsics.checkNotNullParameter(deleteClickListener, "deleteClickListener");
			this.clickListener = clickListener;
			this.editClickListener = editClickListener;
			this.deleteClickListener = deleteClickListener;
		}

		public final void notifyClick(AttachedFile file) {
			Intrinsics.checkNotNullParameter(file, "file");
			this.clickListener.invoke(file);
		}

		public final void notifyDelete(AttachedFile file) {
			Intrinsics.checkNotNullParameter(file, "file");
			this.deleteClickListener.invoke(file);
		}

		public final void notifyEdit(AttachedFile file) {
			Intrinsics.checkNotNullParameter(file, "file");
			this.editClickListener.invoke(file);
		}
	}

	/**
	 * Returns null when the image cannot be found, read or decoded.
	 */
	public final Bitmap decodeImage(Context context, Uri imageUri) {
		try {
			// ImageDecoder exists from API 28, so older versions use MediaStore's bitmap loader.
			if (Build.VERSION.SDK_INT < 28) {
				return MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
			}
			ImageDecoder.Source source = ImageDecoder.createSource(context.getContentResolver(), imageUri);
			Intrinsics.checkNotNullExpressionValue(source, "createSource(context.contentResolver, imageUri)");
			return ImageDecoder.decodeBitmap(source);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a kind of IOException, so this branch returns the same null
			// as the next one and only sets the missing-file case apart.
			return null;
		} catch (IOException e) {
			// Unreadable or undecodable content falls back to the icon like a missing file.
			return null;
		}
	}

	// Rethrows a checked exception as is, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at runtime, so the original exception object propagates unchanged.
		throw (T) thrown;
	}

	/**
	 * Receives the item captured in onBindViewHolder, so a tap reports the file bound at that
	 * time, even if the list has changed since.
	 */
	public static final void handleItemClick(AttachedFilesAdapter adapter, AttachedFile file, View view) {
		Intrinsics.checkNotNullParameter(adapter, "this$0");
		FileClickListeners clickListeners = adapter.listener;
		Intrinsics.checkNotNullExpressionValue(file, "file");
		clickListeners.notifyClick(file);
	}

	@Override
	public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Intrinsics.checkNotNullParameter(parent, "parent");
		// attachToParent is false because the RecyclerView adds the row view itself.
		FileItemBinding binding = FileItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
		Intrinsics.checkNotNullExpressionValue(binding, "inflate(LayoutInflater.f\u2026.context), parent, false)");
		return new FileViewHolder(binding);
	}

	@Override
	public void onBindViewHolder(FileViewHolder holder, int position) {
		Intrinsics.checkNotNullParameter(holder, "holder");
		// getItem reads the list ListAdapter currently shows, which can still be the previous one
		// while a diff of a newer submission is running.
		AttachedFile file = getItem(position);
		// The listener captures the item fetched for this position during this bind.
		holder.itemView.setOnClickListener(view -> handleItemClick(this, file, view));
		Intrinsics.checkNotNullExpressionValue(file, "file");
		holder.bind(file);
	}

	@Override
	public void submitList(List<AttachedFile> list) {
		// Copying makes each submission a new list instance. ListAdapter ignores a list identical
		// to the current one, and null clears the rows.
		super.submitList(list == null ? null : new ArrayList<>(list));
	}
}
