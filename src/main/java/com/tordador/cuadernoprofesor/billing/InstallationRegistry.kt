/*
 * Keeps per-account and per-customer installation records in Cloud Firestore, reads a customer's
 * subscription or license entitlement, and checks for a newer app release. Account ids are passed
 * through hashAccountId, and the SHA-256 hex result is the document id in the "users" and
 * "installs" collections. Customer uids are used unchanged as document ids in "customers" and
 * "customers_installs". Every method starts an asynchronous Firestore task and reports back
 * through InstallationCallback or lambdas from its listeners, so results arrive after the method
 * has returned. The only state the methods share is the Firestore handle. checkDeviceLimit reads
 * the same "install_ids" field that addCustomerInstallId, addInstallIdToCustomer and
 * clearInstallIds write.
 */
package com.tordador.cuadernoprofesor.billing

import android.content.Context
import com.tordador.cuadernoprofesor.R
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import unnamed.AppSettings
import unnamed.AppUtils
import unnamed.Logger.log
import unnamed.Logger.logD

class InstallationRegistry {

    /**
     * One listener type serves several operations, and each operation calls only the member that
     * belongs to it, so an implementer may get just one of these calls per request.
     */
    interface InstallationCallback {
        fun onTotalCount(value: Int)
        fun onInstallIds(listInstallIds: List<String>?)
        fun onGetFailed()
        fun onUsersDeleted()
        fun onInstallsDeleted()
    }

    /**
     * Firestore logging is a client-wide static switch, so creating any instance turns on verbose
     * logging for the whole process.
     */
    init {
        // Enable Firebase logging
        FirebaseFirestore.setLoggingEnabled(true)
    }

    private val mFirestore = Firebase.firestore


    fun fetchCustomer(
        context: Context,
        uid: String,
        success: (String, String, String, Int) -> Unit,
        failure: (String) -> Unit
    ) {

        mFirestore.collection("customers").document(uid).get()
            .addOnSuccessListener { document ->
                if (document != null && document.exists()) {

                    // The entitlements branch wins whenever the map exists. If it exists but has
                    // no "Premium access" entry, neither success nor failure is called.
                    val entitlements = document.get("entitlements") as Map<String, Any?>?
                    if (entitlements != null) {
                        // Try to obtain the "Premium access" entitlement.
                        val premiumAccess =
                            entitlements["Premium access"] as Map<String, Any?>?
                        if (premiumAccess != null) {
                            // Extract the information from the 'Premium access' map.
                            val expirationDate = premiumAccess["expires_date"] as String?
                            val productId = premiumAccess["product_identifier"] as String?
                            success(
                                productId ?: "",
                                expirationDate ?: "",
                                "",
                                999
                            )
                        }
                    } else {
                        // Without an entitlements map, read the license fields of the document
                        val expirationDate = document.get("expiresAt") as String?
                        val licenseKey = document.get("licenseKey") as String?
                        val status = (document.get("status") as Number?)?.toInt()
                        // All three license fields must be present. If any one is missing, the
                        // listener returns without calling either callback.
                        if (expirationDate != null && licenseKey != null && status != null) {
                            success(
                                "licensed",
                                expirationDate,
                                licenseKey,
                                status
                            )
                        }
                    }

                } else {
                    // A missing document and a failed read give the caller the same localized
                    // message, so the caller cannot tell them apart.
                    failure(context.getString(R.string.could_no_get_sub_info))
                }
            }
            .addOnFailureListener {
                failure(context.getString(R.string.could_no_get_sub_info))
            }

    }


    /**
     * Produces 64 lowercase hex characters, two per digest byte. The %02x format treats a Byte as
     * unsigned, so a byte of -1 becomes "ff" and a byte of 10 becomes "0a".
     */
    fun hashAccountId(accountId: String): String {
        val data = MessageDigest.getInstance("SHA-256").digest(accountId.toByteArray())
        val stringBuilder = StringBuilder()
        for (byte in data) {
            val hex = String.format("%02x", byte)
            stringBuilder.append(hex)
        }
        return stringBuilder.toString()
    }

    // Delete subscribers data
    fun deleteUserData(
        caller: InstallationCallback,
        accountid: String
    ) {
        // Deletes only the "users" document, and success is reported through onInstallsDeleted. A
        // failure is only logged and no callback is made.
        val hashedId: String = hashAccountId(accountid)

        // Delete a document in the users collection
        mFirestore.collection("users").document(hashedId).delete()
            .addOnSuccessListener {
                log("DocumentSnapshot successfully deleted! hashedId=$hashedId")
                caller.onInstallsDeleted()
            }
            .addOnFailureListener { e -> logDeleteFailed(hashedId, e) }
    }

    fun deleteAccount(
        caller: InstallationCallback,
        accountid: String
    ) {
        // The "users" and "installs" deletes run in parallel with no ordering between them. Only
        // the "users" delete reports back, through onUsersDeleted, so the caller is not told
        // whether the installs record is gone.
        val hashedId: String = hashAccountId(accountid)

        // Delete a document in the users collection
        mFirestore.collection("users").document(hashedId).delete()
            .addOnSuccessListener {
                log("DocumentSnapshot successfully deleted! hashedId=$hashedId")
                caller.onUsersDeleted()
            }
            .addOnFailureListener { e -> logUsersDeleteFailed(hashedId, e) }

        // Delete the document in the installation collection
        mFirestore.collection("installs").document(hashedId).delete()
            .addOnSuccessListener {
                log("DocumentSnapshot installs collection successfully deleted! hashedId=$hashedId")
            }
            .addOnFailureListener { e -> logInstallsDeleteFailed(hashedId, e) }
    }

    // Update the installationid field of the user's document
    fun setInstallationId(accountid: String, installationid: String) {
        val hashedId: String = hashAccountId(accountid)
        val docRef = mFirestore.collection("users").document(hashedId)
        // arrayUnion appends the id only if it is absent. A Firestore update needs an existing
        // document, and with no listeners attached a failure here is not seen.
        docRef.update("installationid", FieldValue.arrayUnion(installationid))
    }

    fun setInstallationIds(accountid: String, installationid: List<String>) {

        // A merge set replaces the whole "installationid" array with the given list rather than
        // joining the two. It creates the document if it does not exist and keeps its other
        // fields.
        val hashedId: String = hashAccountId(accountid)

        // Here we store multiple ids
        val user: HashMap<String, Any> = hashMapOf("installationid" to installationid)

        // Set the document, merging with the existing data
        mFirestore.collection("users").document(hashedId)
            .set(user, SetOptions.merge())
            .addOnSuccessListener { v -> log("DocumentSnapshot added with ID: $v") }
            .addOnFailureListener { e -> logAddError(e) }

    }

    // Get a users document that is going to be used as a delete license
    fun getListInstallationIds(accountid: String, caller: InstallationCallback) {
        val hashedId: String = hashAccountId(accountid)
        log("getListInstallationIDs INICIO")
        val docRef = mFirestore.collection("users").document(hashedId)
        docRef.get()
            .addOnSuccessListener { document ->
                if (document != null) {
                    // A document that does not exist still gives a non-null snapshot whose data is
                    // null, so that case also reaches onInstallIds(null).
                    if (null == document.data?.get("installationid")) {
                        caller.onInstallIds(null)
                    } else {
                        // The cast trusts that the stored array holds strings. Its elements are
                        // not checked here.
                        val listInstallIds: List<String> =
                            document.data?.get("installationid") as List<String>
                        caller.onInstallIds(listInstallIds)
                    }
                } else {
                    logD("No such document")
                    caller.onInstallIds(null)
                }
            }
            .addOnFailureListener { exception ->
                logDGet("get failed with ", exception)
                caller.onGetFailed()
            }
    }

    fun getTotalInstallationIds(accountid: String, caller: InstallationCallback) {
        val hashedId: String = hashAccountId(accountid)
        log("getTotalListInstallationIDs INICIO")
        // The count comes from the "installs" collection, not from "users", so it reflects ids
        // recorded by addInstallationId.
        val docRef = mFirestore.collection("installs").document(hashedId)
        docRef.get()
            .addOnSuccessListener { document ->
                try {
                    if (document != null) {
                        if (null == document.data?.get("installationid")) {
                            // The caller sees 0 for a missing document or field, the list size
                            // when the field exists, and -1 only when the read fails.
                            caller.onTotalCount(0)
                        } else {
                            val listInstallIds: List<String> =
                                document.data?.get("installationid") as List<String>
                            caller.onTotalCount(listInstallIds.size)
                        }
                    } else {
                        logD("No such document")
                        caller.onTotalCount(0)
                    }
                } catch (e: Exception) {
                    // An exception thrown while reading the snapshot is only logged, so in that
                    // case onTotalCount is never called.
                    logD("getTotalListInstallationIDs crash " + e.message, e)
                }
            }
            .addOnFailureListener { exception ->
                logDGet("get failed with ", exception)
                caller.onTotalCount(-1)
            }
    }

    // Add document that is going to be used as a register of instal code
    fun addInstallationId(accountid: String, installid: String) {
        // The update is tried first because arrayUnion keeps earlier ids. The set in the failure
        // listener is the fallback for a document that does not exist yet.
        val hashedId: String = hashAccountId(accountid)
        log("addInstallationId INICIO $installid")
        // Update the document with the installation id
        mFirestore.collection("installs").document(hashedId)
            .update("installationid", FieldValue.arrayUnion(installid))
            .addOnSuccessListener { v -> log("addInstallationId UPDATED with ID: $v") }
            .addOnFailureListener { e ->

                logD("addInstallationId Error UPDATING document ", e)

                // The update failed, so we create the document
                try {
                    // This fallback runs after any update failure, not only a missing document.
                    // Because set is called without merge, it overwrites the document with a
                    // one-element list.
                    val instalsList = arrayListOf<String>(installid)
                    // Here we store multiple ids
                    val user: HashMap<String, Any> = hashMapOf("installationid" to instalsList)
                    // Create the document under the hashed id
                    mFirestore.collection("installs").document(hashedId)
                        .set(user)
                        .addOnSuccessListener { v -> log("addInstallationId INSERTED OK with ID: $v") }
                        .addOnFailureListener { e -> logD("addInstallationId Error INSERTING document ", e) }
                } catch (e:Exception) {
                    logD("addInstallationId crash " + e.message, e)
                }

            }
    }

    // Clear the install ids list of the customer
    fun clearInstallIds(
        uid: String,
        finish: () -> Unit
    ) {
        // A merge set with an empty list clears "install_ids" but keeps the document's other
        // fields, and it creates the document if needed.
        val batchData: MutableMap<String, List<Any>> = HashMap()
        batchData["install_ids"] = listOf()

        // Set the empty list, merging with the existing data
        mFirestore.collection("customers_installs").document(uid)
            .set(batchData, SetOptions.merge())
            .addOnCompleteListener { finish() }
    }

    // Update the install ids list of the customer when the document exists
    fun addInstallIdToCustomer(uid: String, installId: String) {
        val docRef = mFirestore.collection("customers_installs").document(uid)
        // Reading inside the transaction makes the existence check and the write atomic, and
        // Firestore reruns the block if the document changes in between.
        mFirestore.runTransaction { transaction ->

            val snapshot = transaction.get(docRef)

            // When the document exists, the id is removed from "install_ids". When it is missing,
            // the transaction writes nothing.
            if (snapshot.exists()) {
                // The document exists, update the install_ids field
                transaction.update(docRef, "install_ids", FieldValue.arrayRemove(installId))
            }
        }
    }

    // Add installationId to the customers ids list, create or update the current list
    fun addCustomerInstallId(uid: String, installId: String) {
        val docRef = mFirestore.collection("customers_installs").document(uid)
        val data: MutableMap<String, List<Any>> = HashMap()
        // The one-element list is used both to create the document and to repair a field that is
        // not a list.
        data["install_ids"] = listOf(installId)
        mFirestore.runTransaction { transaction ->
            val snapshot = transaction.get(docRef)
            // Three outcomes: with no document, it is created as {install_ids: [id]}. With a
            // missing or non-list field, a merge set resets the field to [id]. Otherwise
            // arrayUnion adds the id unless it is already there.
            if (!snapshot.exists()) {
                // Document no exists, we create it
                transaction.set(docRef, data)
            } else {
                val listInstall = snapshot.get("install_ids")
                if (listInstall !is List<*>) {
                    // Incorrect data format, we overwrite it
                    transaction.set(docRef, data, SetOptions.merge())
                } else {
                    // Document exists with correct format, adding id
                    transaction.update(docRef, "install_ids", FieldValue.arrayUnion(installId))
                }
            }
        }
    }

    fun checkDeviceLimit(
        uid: String,
        installId: String,
        deviceReset: () -> Unit,
        maxLimit: () -> Unit
    ) {
        val ref = mFirestore.collection("customers_installs").document(uid)
        // The limit is read from settings when the call is made, before the document fetch starts.
        val MAXDEVICES = AppSettings.getInstance().getLong("max_devices")
        ref.get()
            .addOnSuccessListener { document ->
                if (document != null) {
                    // If the document or field is absent, or the read fails, neither callback
                    // fires.
                    if (document.data?.get("install_ids") != null) {

                        // The document exist
                        val listIds = document.data?.get("install_ids") as List<*>
                        // If the device is not in the list, it gets reset; otherwise the limit is checked
                        val containsInstallId = listIds.contains(installId)
                        // Example with max_devices = 3: a list of 4 ids that holds installId calls
                        // maxLimit, a list of 3 that holds it calls nothing, and any list without
                        // it calls deviceReset whatever its size.
                        if (!containsInstallId) {
                            deviceReset()
                        } else if (listIds.size > MAXDEVICES) {
                            maxLimit()
                        }

                    }
                }
            }
    }

    // Release checkup ---------------------------------------------------------------------------

    fun checkReleaseVersion(
        context: Context,
        promptUpdate: (String, String, ArrayList<String>, String) -> Unit,
        versionOk: () -> Unit
    ) {
        // The release document is expected to hold version_code, apk, release_notes and
        // release_date. The casts below are not null-safe, so each field must be present with that
        // type.
        val ref = mFirestore.collection("centros_settings").document("release")
        ref.get()
            .addOnSuccessListener { document ->
                if (document != null && document.exists()) {

                    // From Firebase
                    val versionCode = document.data?.get("version_code") as Long
                    val url = document.data?.get("apk") as String

                    // release notes array
                    val firebaseArray = document.data?.get("release_notes") as List<*>
                    // Non-string entries in the notes array are dropped rather than causing a
                    // failure.
                    val objectArray = firebaseArray.filterIsInstance<String>()
                    val releaseNotes =
                        objectArray.toCollection(ArrayList()) as ArrayList<String>

                    // format the date
                    val timestamp = document.data?.get("release_date") as Timestamp
                    val date = timestamp.toDate()
                    // The pattern gives a two-digit day, the full month name in the device
                    // language and a four-digit year.
                    val sdf = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
                    val formattedDate: String = sdf.format(date)

                    // From the App
                    val versionCodeApp: Long = AppUtils.getAppVersionCode(context)
                    // Example: installed code 41 against remote code 42 prompts with "42". Equal
                    // or higher installed codes call versionOk. A missing document calls neither.
                    if (versionCodeApp < versionCode) {
                        promptUpdate(url, versionCode.toString(), releaseNotes, formattedDate)
                    } else {
                        versionOk()
                    }

                }
            }
            .addOnFailureListener { exception -> printError(exception) }
    }

    // Functions ---------------------------------------------------------------------------------

    companion object {

        /**
         * These helpers only forward to the logger, and each failure site uses its own so its
         * message can be found in the logs.
         */
        private fun logAddError(e: Exception) {
            logD("Error adding document ", e)
        }

        private fun logDeleteFailed(hashedId: String, e: Exception) {
            logD("Error deleting document hashedId=$hashedId", e)
        }

        private fun logUsersDeleteFailed(
            hashedId: String,
            e: Exception
        ) {
            logD("Error deleting document hashedId=$hashedId", e)
        }

        private fun logInstallsDeleteFailed(
            hashedId: String,
            e: Exception
        ) {
            logD("Error deleting document installs collection  hashedId=$hashedId", e)
        }

        private fun logDGet(message: String, e: Exception) {
            logD(message, e)
        }

        private fun printError(e: Exception) {
            // This prints to standard output rather than through the app logger, so on Android the
            // message goes to the system log's stdout tag.
            println(e.message)
        }

    }

}
