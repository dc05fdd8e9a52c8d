/*
 * Shows a dialog with a rubric tree stored in the RUBRICA_TREEVIEW table and passes the chosen
 * node's data to an `OnNodeSelectedListener` when OK is pressed. `refreshTree` rebuilds the whole
 * tree from the database: `createRootNode` reads the rows with no parent, and `loadChildNodes`
 * then walks folders depth-first. The add button, and the edit, delete and move callbacks from
 * each `CustomViewHolder`, write to the database and then call `refreshTree`. New folder names
 * arrive asynchronously through `onDataEntered`, so the target node is kept in `pendingParentNode`
 * between `showNameDialog` and that callback.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Diálogo con el árbol de la rubrica. Permite insertar, editar, mover y eliminar
 * nodos, y al aceptar devuelve el nodo seleccionado a onNodeSelectedListener.
 */
public class RubricaTreeDialog implements DialogInterface.OnClickListener, FolderNameCallback, CustomViewHolder.OnTreeEditListener {

    public Context context;
    public View view;
    public AlertDialog dialog;
    public OnNodeSelectedListener listener;
    public TreeNode2 rootNode;
    public TreeAdapter adapter;
    /**
     * Raw list handed to the tree adapter; `createRootNode` replaces it with a new list that holds
     * only the current root node.
     */
    public List rootNodes;

    /**
     * Es necesario guardar la referencia al nodo pendiente porque al implementar FolderNameCallback
     * no podemos pasar como parámetro el nodo seleccionado
     */
    public TreeNode2 pendingParentNode;

    public RubricaTreeDialog(Context context, OnNodeSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        view = LayoutInflater.from(context).inflate(R.layout.dialog_rubrica_treeview, null);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.tree_view_rubric);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setNestedScrollingEnabled(false);
        // The layout argument is ignored; every holder gets this dialog as its edit listener,
        // which routes edit, delete and move requests back here.
        TreeViewHolderFactory factory = (v, layout) -> new CustomViewHolder(v, this);
        adapter = new TreeAdapter(factory);
        recyclerView.setAdapter(adapter);

        // Must run after the adapter is created, because `refreshTree` ends by handing the new
        // root list to `adapter`.
        refreshTree();
        adapter.setOnNodeClickListener((treeNode, view) -> onNodeClick(treeNode, view));
        adapter.setOnNodeLongClickListener((treeNode, view) -> onNodeLongClick(treeNode, view));

        // Pulsación en el botón para añadir una entrada en el nodo seleccionado
        Button addButton = view.findViewById(R.id.tree_rubrica_add_btn);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding needs a target node; with none selected, an alert is shown and no name
                // dialog opens.
                if (adapter.getSelectedNode() == null) {
                    AppUtils.showAlertWithIcon(context,context.getString(R.string.select_parent_folder));
                    return;
                }
                showNameDialog(adapter.getSelectedNode());;
            }
        });
    }
    /**
     * Marks the clicked row's view as selected and expands the node, then logs its value.
     */
    public static void onNodeClick(TreeNode2 treeNode, View view) {
        view.setSelected(true);
        treeNode.setExpanded(true);

        Log.d("TREE", "Click on TreeNode with value " + treeNode.getValue().toString()); //$NON-NLS-1$
    }

    public static boolean onNodeLongClick(TreeNode2 treeNode, View view) {
        Log.d("TREE", "LongClick on TreeNode with value " + treeNode.getValue().toString()); //$NON-NLS-1$
        // Returns true for every long click.
        return true;
    }

    public void show() {

        // A new dialog is built on each call. It cannot be dismissed with back or an outside
        // touch, only OK routes to `onClick` below, and Cancel has no listener.
        dialog = new AlertDialogBuilder(context)
                .setTitle(context.getString(R.string.terms_and_conditions))
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        dialog.show();
    }


    /**
     * El usuario confirma la operación
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the OK button is wired to this listener, so `which` is not checked. With no
        // selected node, the listener is never called.
        if (adapter == null || adapter.getSelectedNode() == null) {
            AppLog.log("DialogTreeViewRubrica Nodo seleccionado NINGUNO ");
            return;
        }
        AppLog.log("DialogTreeViewRubrica Nodo seleccionado " + adapter.getSelectedNode().getValue());
        // The node value is cast to `RubricaNodeData`, which is what `loadChildNodes` and
        // `createRootNode` store in every node.
        listener.onNodeSelected((RubricaNodeData) adapter.getSelectedNode().getValue());
    }


    public final void loadChildNodes(int parentId, TreeNode2 parentNode) {
        // Children come sorted by NAME, so siblings appear alphabetically in the tree.
        Cursor cur = DatabaseHelper.getInstance(context).query("SELECT * FROM RUBRICA_TREEVIEW WHERE PARENTID=" + parentId + " ORDER BY NAME");
        if (cur.moveToFirst()) {
            do {
                String name = cur.getString(cur.getColumnIndex("NAME"));
                int gradeTypeId = cur.getInt(cur.getColumnIndex("GRADETYPEID"));
                boolean isfolder = (cur.getInt(cur.getColumnIndex("ISFOLDER")) == 1);
                final int treeviewid = cur.getInt(cur.getColumnIndex("ID"));

                // Each child records the `parentId` it was queried with.
                RubricaNodeData rubrica = new RubricaNodeData(name, treeviewid, parentId, gradeTypeId, isfolder);
                TreeNode2 childNode = new TreeNode2(rubrica, R.layout.tree_node);
                parentNode.addChild(childNode);

                AppLog.log("createNode crando nodo name=" + name + " treeviewid=" + treeviewid + " isfolder=" + isfolder + " parentid=" + parentId);
                // Recursion descends only into rows flagged as folders (ISFOLDER = 1), so leaf
                // rows never trigger a query for children. For example, folder row 5 leads to a
                // query for PARENTID = 5.
                if (isfolder) {
                    loadChildNodes(treeviewid, childNode);
                }
            } while (cur.moveToNext());
        }
        cur.close();
    }

    /**
     * Crea el nodo raíz de tipo carpeta a partir de las entradas sin padre
     * y devuelve su id
     */
    public final int createRootNode( ) {

        Cursor cursor = DatabaseHelper.getInstance(context).query("SELECT * FROM RUBRICA_TREEVIEW WHERE PARENTID IS NULL");
        AppLog.log("createRootNode num=" + cursor.getCount());

        String rootName = "Error";
        int rootId = -1;
        // If several rows have no parent, the loop keeps overwriting, so the last row returned
        // becomes the root.
        if (cursor.moveToFirst()) {
            do {
                rootName = cursor.getString(cursor.getColumnIndex("NAME"));
                rootId = cursor.getInt(cursor.getColumnIndex("ID"));
                AppLog.log("createRootNode name=" + rootName + " id=" + rootId );
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Creamos el nodo raíz de tipo carpeta
        RubricaNodeData rootData = new RubricaNodeData(rootName, rootId, -1, -1, true);
        rootNode = new TreeNode2(rootData, R.layout.tree_node);

        rootNodes = new ArrayList<TreeNode2>();
        rootNodes.add(rootNode);
        return rootId;
    }



    /**
     * Recarga el árbol de la rubrica
     */
    public final void refreshTree() {
        // The root must exist first: `loadChildNodes` attaches children to the `rootNode` field
        // that `createRootNode` just replaced, and the old tree is discarded.
        int rootId = createRootNode();
        loadChildNodes(rootId, rootNode);
        adapter.setRootNodes(rootNodes);
    }

     /** Borra un nodo de tipo carpeta o tipo sistema de calificación.
      */
    public final void deleteNode(int nodeId) {
        // Removes only the row with this id; child rows are not touched, which is why
        // `onDeleteRequested` refuses to delete folders that still have children.
        DatabaseHelper.getInstance(context).executeWriteSql("DELETE FROM RUBRICA_TREEVIEW WHERE ID=" + nodeId);
    }

    public final void deleteGradeType(int gradetypeid) {
        DatabaseHelper.getInstance(context).executeWriteSql("DELETE FROM GRADE_TYPE WHERE ID=" + gradetypeid);
    }


    ///////////////////////////////////////////////////////////////////////////
    //                         Funciones auxiliares
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Adapter para el combo donde figuran las carpetas (nodos de tipo carpeta, no hojas
     * de sistemas de calificación)
     */
    public final ArrayAdapter buildParentAdapter( ) {

        // This local list adapter shadows the tree adapter field, which is reached below through
        // `this.adapter`.
        ArrayAdapter<AdapterEntry> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        if( this.adapter==null) {
            refreshTree();
        }

        // Añadimos la raíz
        RubricaNodeData rootData = (RubricaNodeData)((TreeNode2) this.adapter.getRootNodes( ).get(0)).getValue();
        // The root always comes first in the list, without indentation, followed by every folder
        // beneath it.
        adapter.add(new AdapterEntry(rootData.id, rootData.name));

        // Añadimos el resto de las carpetas
        adapter = addFolderOptions(adapter, ((TreeNode2) this.adapter.getRootNodes( ).get(0)).getChildren( ));

        return adapter;
    }

    /**
     * Adds folders depth-first, so each folder is directly followed by its subfolders. Each entry
     * is indented three spaces per `getLevel()` step before "|__ ", so a level-2 node appears as
     * six spaces, "|__ ", then its name. Entries are added in place, and a null or empty list
     * leaves the adapter unchanged.
     */
    public final ArrayAdapter addFolderOptions(ArrayAdapter<AdapterEntry> adapter, List<TreeNode2> nodes) {
        if (nodes == null) {
            return adapter;
        }
        int nodeNumber = nodes.size( );
        if( nodeNumber==0 ) {
            return adapter;
        }
        for (TreeNode2 node : nodes) {
            RubricaNodeData rubricaNode = (RubricaNodeData)node.getValue();
            if (rubricaNode.isFolder) {
                StringBuilder sbFill = new StringBuilder("");
                for (int i = 0; i < node.getLevel( ); i++) {
                    sbFill.append("   ");
                }
                final StringBuilder nameBuilder = sbFill.append("|__ ").append(node.getValue().toString());
                adapter.add(new AdapterEntry(rubricaNode.id, nameBuilder.toString()));
                adapter = addFolderOptions(adapter,node.getChildren());
            }
        }
        return adapter;
    }


    /**
     * Receives the data of the node that was selected when the user pressed OK.
     */
    public interface OnNodeSelectedListener {

        void onNodeSelected(RubricaNodeData data);
    }


    /**
     * INSERTAR UN NUEVO NODO DE TIPO CARPETA
     * Se debe crear una entrada en RUBRICA_TREEVIEW y devolver su clave primaria.
     * Se desactivan las claves foráneas durante la inserción.
     *
     * @param parentId     el id de la carpeta de nivel superior (padre)
     * @param name         el nombre de la carpeta
     * @return             el id de la fila insertada, o -1
     */
    public final long insertFolder(int parentId, String name) {
        // A negative parent, such as the -1 root used when no parentless row exists, inserts
        // nothing and returns -1.
        if (parentId < 0) {
            return -1;
        }
        SQLiteDatabase db =  DatabaseHelper.getInstance(context).getDatabase();
        // Foreign key checks are switched off only around this insert and turned back on right
        // after it.
        db.execSQL("PRAGMA foreign_keys = OFF;");
        ContentValues rubricaValues = new ContentValues();
        rubricaValues.put("ISFOLDER", 1);
        rubricaValues.put("PARENTID", parentId);
        rubricaValues.put("NAME", name);

        long treeViewId = db.insert("RUBRICA_TREEVIEW", null, rubricaValues);
        db.execSQL("PRAGMA foreign_keys = ON;");
        return treeViewId;
    }

    public final void showNameDialog(TreeNode2 target) {
        // `NameInputDialog` reports back through `onDataEntered` without the node, so the target
        // is stored here first.
        pendingParentNode = target;
        NameInputDialog folderDlg = new NameInputDialog(context, this, context.getString(R.string.select_name), "");
        folderDlg.show();
    }


    @Override
    public void onDataEntered(String folderName, String gradeTypeName) {
        // An empty name, or no stored target, writes nothing. The target is cleared in every case,
        // so a later callback cannot reuse it.
        if ( !StringUtils.isEmpty(folderName) && pendingParentNode != null) {
            RubricaNodeData nodo_padre = (RubricaNodeData) pendingParentNode.getValue();
            AppLog.log("onSetDataEditDialog nodo_padre=" + nodo_padre.name );
            // For example, if the selected node is a leaf with id 9 and parent 4, the new folder
            // is created under folder 4.
            if( !nodo_padre.isFolder) {
                // Si el nodo seleccionado no es carpeta, se inserta en su carpeta padre
                insertFolder(nodo_padre.parentId, folderName);
            } else {
                insertFolder(nodo_padre.id, folderName);
            }
            refreshTree( );
        }

        pendingParentNode = null;
    }

    @Override
    public void onEditRequested(final TreeNode2 treeNode, final RubricaNodeData data) {
        // The callback keeps `data` so it knows which row to rename. The second input value is
        // ignored.
        FolderNameCallback callback = new FolderNameCallback() {

            @Override
            public void onDataEntered(String name, String unused) {
                ContentValues values = new ContentValues();
                values.put("NAME", name);
                DatabaseHelper.getInstance(context).updateRow("RUBRICA_TREEVIEW", values, "ID="+data.id);
                // Leaf nodes also rename their GRADE_TYPE row, matched by `gradeTypeId`, with the
                // same NAME value.
                if( !data.isFolder) {
                    DatabaseHelper.getInstance(context).updateRow("GRADE_TYPE", values, "ID="+data.gradeTypeId);
                }
                refreshTree();
            }
        };

        // The name dialog opens pre-filled with the node's current name.
        NameInputDialog nameDialog = new NameInputDialog(context, callback, context.getString(R.string.edit_name), data.name);
        nameDialog.show();
    }

    @Override
    public void onDeleteRequested(TreeNode2 treeNode, final RubricaNodeData data) {
        // Folders with children are refused here; only leaves and empty folders reach the
        // confirmation.
        if (data.isFolder && treeNode.getChildren().size() > 0) {
            // Si tiene items hijos, no se puede borrar la carpeta
            AppUtils.showAlertWithIcon(context,context.getString(R.string.not_empty_folder));
            return;
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes the tree row first and then, for a leaf, its GRADE_TYPE row, before
                // reloading the tree.
                deleteNode(data.id);
                if( !data.isFolder) {
                    deleteGradeType(data.gradeTypeId);
                }
                refreshTree();
            }
        };
        String msg = String.format(context.getString(R.string.delete_rubrica_node), data.name);
        // The context is cast to `Activity`, so this dialog must be created with an `Activity`
        // context.
        AppUtils.showConfirm((Activity)context, msg, listener);
    }

    @Override
    public void onGradeTypeRequested(TreeNode2 treeNode, final RubricaNodeData data) {
        // Despite the name, this lets the user move a node: the list offers the root and every
        // folder as destination, and picking an item acts at once. The OK button has no listener.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.move_node_to);
        builder.setPositiveButton(android.R.string.ok, null);

        final ArrayAdapter adapter = buildParentAdapter();
        DialogInterface.OnClickListener adapterlistener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AdapterEntry an = (AdapterEntry)adapter.getItem(which);
                // A node cannot be moved into itself or any of its descendants, because that would
                // detach the branch from the root. For example, moving folder 5 onto its child
                // folder 8 finds 8 in its subtree and does nothing.
                if (isInSubtree(treeNode, an.id)) {
                    return;
                }
                moveNodeToParent(data.id, an.id);
                refreshTree();
            }
        };
        builder.setAdapter(adapter, adapterlistener);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Depth-first search that returns true if `node` or any node below it has the given id.
     */
    private static boolean isInSubtree(TreeNode2 node, int id) {
        if (((RubricaNodeData) node.getValue()).id == id) {
            return true;
        }
        if (node.getChildren() != null) {
            for (Object child : node.getChildren()) {
                if (isInSubtree((TreeNode2) child, id)) {
                    return true;
                }
            }
        }
        return false;
    }

   /*
     *  Mover un item dentro de la base de datos
    */
    public final void moveNodeToParent( int sourceId, int destinationId) {
        ContentValues rubricaValues = new ContentValues();
        rubricaValues.put("PARENTID", destinationId);
        // Only PARENTID changes; the node's children keep pointing at it, so its whole branch
        // moves with it.
        DatabaseHelper.getInstance(context).updateRow("RUBRICA_TREEVIEW", rubricaValues, "ID="+sourceId);
    }

}
