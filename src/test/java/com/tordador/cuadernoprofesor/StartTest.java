/*
 * Robolectric tests of what a first start gives. One test checks that the manifest names the app's
 * own Application and launches MainActivity. With onboarding off and a new Firebase user, it then
 * checks that the main screen's spinners select the sample group and term. The other test reads
 * the database with Screens.count SQL: it expects the sample group, term and enrolled students,
 * and exactly one active CURSO. tearDown signs out and resets the DatabaseHelper after every test.
 */
package com.tordador.cuadernoprofesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.tordador.cuadernoprofesor.Screens.count;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DatabaseHelper;
import unnamed.PreferencesStore;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        DatabaseHelper.resetInstance();
    }

    @Test
    public void launcherFromTheManifestShowsTheActiveGroupAndTerm() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Application here is this package's own class, not android.app.Application, so this
        // proves the manifest names it.
        assertTrue(app instanceof Application);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        PreferencesStore.getInstance(app).edit().putBoolean("SHOW_ONBOARDING", false).apply();
        // Firebase signs in a user it has just created, so the launch starts with someone logged
        // in.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("start@example.com", "secret1");

        Activity main = Screens.launch();

        assertEquals("Example Maths Group", ((Spinner) main.findViewById(R.id.group_spinner)).getSelectedItem().toString());
        assertEquals("1st Term", ((Spinner) main.findViewById(R.id.term_spinner)).getSelectedItem().toString());
    }

    @Test
    public void freshDatabaseHoldsTheSampleGroupTermAndStudents() {
        assertEquals(1, count("SELECT COUNT(*) FROM GROUPS WHERE SAMPLE=1 AND NAME='Example Maths Group'"));
        assertEquals(1, count("SELECT COUNT(*) FROM TERM WHERE SAMPLE=1 AND NAME='1st Term'"));
        long students = count("SELECT COUNT(*) FROM STUDENT WHERE SAMPLE=1");
        assertTrue(students > 0);
        // A STUDENT_GROUP row is counted only when both its group and its term are samples, so
        // equality with the student total expects one such enrolment per sample student.
        assertEquals(students, count("SELECT COUNT(*) FROM STUDENT_GROUP SG, GROUPS G, TERM T"
                + " WHERE SG.GROUPID=G.ID AND SG.TERMID=T.ID AND G.SAMPLE=1 AND T.SAMPLE=1"));
        assertEquals(1, count("SELECT COUNT(*) FROM CURSO WHERE ACTIVO=1"));
    }
}
