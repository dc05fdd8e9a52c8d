// Stand-in for firebase-firestore-ktx (not served by Maven): Firebase.firestore gives the
// process-wide in-memory FirebaseFirestore of the stand-in.
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()
