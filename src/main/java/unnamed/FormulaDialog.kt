/*
 * Lets the user build a formula as a row of typed symbols and item chips, then stores it for one
 * activity. show() inflates the layout, rebuilds any stored formula into the table through
 * loadFormula and parseFormula, and only then wires the keypad in bindButtons, so new symbols are
 * appended after the loaded ones. The table is the shared state: each TextView is either a plain
 * symbol or carries a FormulaItem in its tag. On OK, buildFormulaText turns the table into a
 * string with @[...]@ item tokens, which is saved to the FORMULA table together with one
 * association row per item.
 */
package unnamed

import com.tordador.cuadernoprofesor.R
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

class FormulaDialog {

    /**
     * Holds TableRows of TextViews. A TextView whose tag is a FormulaItem stands for an item, and
     * any other stands for its own text. It is assigned in show() before any other method reads
     * it.
     */
    private lateinit var tableLayout: TableLayout
    private lateinit var dialog: AlertDialog

    fun  show(context: Context, caller: CalculationsDialog.Caller, changer: CalculationsDialog.ChangeListener, activityId:Long, unitId:Long){
        val builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val rootView = inflater.inflate(R.layout.formula, null)
        val radioGroup = rootView.findViewById<RadioGroup>(R.id.radios)
        // Choosing the yes radio confirms through the change listener and closes the dialog
        // without saving the formula.
        radioGroup!!.setOnCheckedChangeListener { radioGroup1, i ->
            if (i == R.id.yesRadio) {
                changer.onConfirm(true)
                // The listener is attached before dialog is assigned, so the isInitialized check
                // keeps an early event from touching an unset lateinit field.
                if (this::dialog.isInitialized) dialog.dismiss()
            }
        }

        tableLayout = rootView.findViewById(R.id.tableContent)!!

        builder.setView(rootView)
        builder.setTitle(context.getString(R.string.formula_title))
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null).create()

        dialog = builder.create()
        // The OK click handler is replaced once the dialog is shown, so the dialog stays open
        // unless the save below reaches dismiss().
        dialog.setOnShowListener { dialogInterface ->
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                try {
                    //save
                    val newFormulaStr = buildFormulaText()
                    // Matches a whole item token from @[ to the next ]@. For example,
                    // "(@[$$3$$Exam$$x]@+2)" becomes "(5+2)" before it is saved to Preferences.
                    val regex = Regex("@\\[[^\\]]*\\]@")
                    val atFormulaStr = regex.replace(newFormulaStr) { matchResult -> "5" }

                    Preferences.getInstance().save(atFormulaStr)

                    val unitList = ArrayList<Long>()

                    val numRows = tableLayout.childCount
                    // Collects the id of every item chip in table order. An item used twice gives
                    // two ids and so two association rows.
                    for (i in 0 until numRows) {
                        val row = tableLayout.getChildAt(i) as? TableRow ?: continue
                        val numItems = row.childCount
                        for (k in 0 until numItems ){
                            val textView = row.getChildAt(k) as? TextView ?: continue
                            val item = textView.tag as? FormulaItem ?: continue
                            unitList.add(item.id)
                        }
                    }

                    val database = DatabaseHelper.getInstance(context).database
                    // The delete and the inserts commit together only if setTransactionSuccessful
                    // runs. Otherwise endTransaction in the finally block rolls them back.
                    try {
                        database.beginTransaction()

                        // Each activity keeps at most one stored formula, so the old row goes
                        // before the new one is inserted.
                        database.execSQL("DELETE FROM FORMULA WHERE ACTIVITYID=$activityId")

                        val formulaContent = ContentValues()
                        formulaContent.put("ACTIVITYID", activityId)
                        formulaContent.put("FORMULA", newFormulaStr)
                        // insert returns the new row id, which links every association row below
                        // to this formula.
                        val formulaId = database.insert("FORMULA", null, formulaContent)

                        for (id in unitList) {
                            val associatedIdsContent = ContentValues()
                            associatedIdsContent.put("FORMULA_ID", formulaId)
                            associatedIdsContent.put("ASSOCIATED_ACTIVITY_ID", id)
                            database.insert("FORMULA_ASSOCIATED_IDS", null, associatedIdsContent)
                        }

                        database.setTransactionSuccessful()
                        PreferencesStore.getInstance(context).edit()
                                .putBoolean("calculations_is_creator_" + activityId, true)
                                .apply()
                        caller.onCalculationDone()
                        dialog.dismiss()
                    } finally {
                        database.endTransaction()
                    }
                } catch (e:Exception){
                    // Any failure above, including a rolled-back save, only shows a toast and
                    // leaves the dialog open for another try.
                    AppUtils.showToastShort(context, context.getString(R.string.other_exception))
                }
            }
        }
        dialog.show()

        // Loading has to happen before bindButtons, because bindButtons takes the first row that
        // parseFormula built as the row to append to.
        loadFormula(context, activityId)
        //handle item creation
        bindButtons(context, rootView, unitId, activityId)

    }

    /**
     * Wires every keypad button to edit the table. All edits go into currentRow, which the click
     * lambdas share and change.
     */
    private fun bindButtons(context: Context, rootView: View, unitId:Long, activityId:Long){
        var currentRow: TableRow? = null
        // Continues the loaded formula when one exists. Otherwise currentRow stays null until the
        // first symbol creates a row.
        if (tableLayout.childCount > 0){
            val row = tableLayout.getChildAt(0)
            if (row is TableRow){
                currentRow = row
            }
        }
        val buttonIds = intArrayOf(
                R.id.plusBtn,
                R.id.minusBtn,
                R.id.multiplyBtn,
                R.id.divideBtn,
                R.id.OP7Btn,
                R.id.OP8Btn,
                R.id.OP9Btn,
                R.id.OP4Btn,
                R.id.OP5Btn,
                R.id.OP6Btn,
                R.id.dotBtn,
                R.id.OP1Btn,
                R.id.OP2Btn,
                R.id.OP3Btn,
                R.id.OP0Btn,
                R.id.squareBracketsBtn,
                R.id.parenthesesBtn,
                R.id.OPClearBtn,
                R.id.OPDeleteBtn,
                R.id.unitsBtn
        )

        // Each button gets its own listener, and the when block branches on the buttonId captured
        // for that button.
        for (buttonId: Int in buttonIds){
            rootView.findViewById<Button>(buttonId)!!.setOnClickListener {
                when (buttonId) {
                    R.id.OPClearBtn -> {
                        tableLayout.removeAllViews()
                        // Resetting to null makes the next symbol start a fresh row in the now
                        // empty table.
                        currentRow = null
                    }
                    R.id.OPDeleteBtn -> {
                        // Deletes only the last view of the current row. Nothing happens when
                        // there is no row or the row is empty.
                        if (currentRow != null) {
                            if (currentRow!!.childCount > 0) {
                                currentRow!!.removeViewAt(currentRow!!.childCount - 1)
                            }
                        }
                    }
                    R.id.unitsBtn -> {
                        val fetcher = ActivityFetcher(object : Callback {
                            override fun onResult(activity: FormulaItem) {
                                // Here it is the clicked units button, used only for its Context.
                                val numericalSymbol = buildItemView(activity, it.context)
                                numericalSymbol.tag = activity

                                if (currentRow == null){
                                    currentRow = TableRow(it.context)
                                    tableLayout.addView(currentRow)
                                }

                                numericalSymbol.setOnClickListener { view ->
                                    AppUtils.showToastShort(context, "${activity.name} - ${activity.description}")
                                }

                                currentRow!!.addView(numericalSymbol)
                            }
                        })
                        fetcher.load(it.context, unitId, activityId)
                    }
                    else -> {
                        // Every other button, digits and operators alike, appends its own label
                        // text as a black, untagged symbol.
                        val btnSelf = it as Button
                        val sym = btnSelf.text.toString()

                        if (currentRow == null) {
                            currentRow = TableRow(btnSelf.context)
                            tableLayout.addView(currentRow)
                        }
                        val b = TextView(btnSelf.context)
                        b.setTextSize(20f)
                        b.text = sym
                        b.setTextColor(Color.BLACK)
                        currentRow!!.addView(b)
                    }
                }
            }
        }
    }



    /**
     * Walks the rows in order and concatenates symbols as their text and items as tokens. For
     * example, item 12 named Exam with description Final followed by "+" gives
     * "@[$$12$$Exam$$Final]@+".
     */
    private fun buildFormulaText():String{
        val formulaStr = StringBuilder()

        val numRows = tableLayout.childCount
        for (i in 0 until numRows) {
            val row = tableLayout.getChildAt(i) as? TableRow ?: continue
            val numItems = row.childCount
            for (k in 0 until numItems ){
                val textView = row.getChildAt(k) as? TextView ?: continue

                val item = textView.tag as? FormulaItem
                if (item != null){
                    // item token: @[$$id$$name$$description]@
                    formulaStr.append("@[").append("\$\$").append(item.id).append("\$\$").append(item.name).append("\$\$").append(item.description).append("]@")
                } else {
                    formulaStr.append(textView.text.toString())
                }
            }
        }

        return formulaStr.toString()
    }

    /**
     * Items are drawn as white text on the accent background, which sets them apart from the black
     * operator symbols.
     */
    private fun buildItemView(item: FormulaItem, context: Context): View {
        val textView = TextView(context)
        textView.setTextSize(20f)
        textView.text = item.name
        textView.setTextColor(Color.WHITE)
        textView.setBackgroundResource(R.drawable.rounded_accent)
        return textView
    }

    /**
     * Only the first matching row is read. If none exists, the table is left as it is.
     */
    private fun loadFormula(context: Context, activityId:Long){
        val sql = "SELECT FORMULA FROM FORMULA WHERE ACTIVITYID=$activityId"
        val cursor = DatabaseHelper.getInstance(context).query(sql)
        if (cursor.moveToFirst()){
            val formulaStr = cursor.getString(cursor.getColumnIndex("FORMULA"))
            parseFormula(context, formulaStr)
        }
    }

    /**
     * Rebuilds the table from a stored string into a single row. Plain characters become one
     * TextView each, and tokens become tagged item views.
     */
    private fun parseFormula(context: Context, formula:String){
        tableLayout.removeAllViews()

        var row:TableRow? = null

        if (tableLayout.childCount > 0) {
            row = tableLayout.getChildAt(0) as? TableRow
        }
        if (row == null){
            row = TableRow(context)
            tableLayout.addView(row)
        }


        var i = 0
        while (i < formula.length) {
            val char = formula[i].toString()
            // Reads up to the next @ and drops [ and ]. For example, "@[$$12$$Exam$$Final]@"
            // collects "$$12$$Exam$$Final", which splits into "", "12", "Exam", "Final", and the
            // blank parts are then discarded.
            if (char == "@") {
                i++
                var item = ""
                var loop = true
                while (loop && i < formula.length) {
                    val s = formula[i].toString()
                    if (s == "@") {
                        loop = false
                    } else if (s == "[" || s == "]") {
                        //do nothing
                    } else {
                        item += s
                    }
                    i++
                }

                val list = ArrayList<String>()

                val splitArray = item.split("\$\$")
                for (text in splitArray){
                    if (!text.isBlank()){
                        list.add(text)
                    }
                }
                // A token without both an id and a name adds nothing. i already points past its
                // closing @.
                if (list.size < 2)
                    continue
                val id = list[0]

                var name = list[1]
                // The first part must be a whole number, because it becomes the item id.
                val unitId = id.toLong()

                var description = ""
                if (list.size > 2) {

                    description = list[2]
                }

                val formulaItem = FormulaItem(unitId, name, description)


                val itemView = buildItemView(formulaItem, context)
                itemView.setOnClickListener { view ->
                    //item info
                    AppUtils.showToastShort(context, "$name - $description")
                }
                itemView.tag = formulaItem //store the activity

                row.addView(itemView)


            } else {
                // Any character outside a token, such as a digit or an operator, becomes its own
                // black symbol, the same as a keypad button would add.
                val textView = TextView(context)
                textView.setTextSize(20f)
                textView.setText(char)
                textView.setTextColor(Color.BLACK)
                row.addView(textView)
                i++
            }
        }
    }
}
