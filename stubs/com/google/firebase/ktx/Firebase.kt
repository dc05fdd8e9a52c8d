// Stand-in for firebase-common-ktx (not served by Maven): the Firebase entry point that the
// Kotlin extension properties (such as Firebase.firestore) hang off.
package com.google.firebase.ktx

object Firebase
