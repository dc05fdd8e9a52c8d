package com.tordador.cuadernoprofesor.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tordador.cuadernoprofesor.fragments.ListaAsistenciaDetalleFragment;

import unnamed.ImageLoader;

/**
 * One student's attendance summary on its own screen (single-pane), with the extras the list
 * gives: NAME, STUDENTID, GROUPID and PHOTO.
 */
public class ListaAsistenciaDetalleActivity extends AppCompatActivity {
    private ListaAsistenciaDetalleFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new ListaAsistenciaDetalleFragment();
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment has its view from here on.
        fragment.bindStudent(ImageLoader.create(this, getSupportFragmentManager()), getIntent().getStringExtra("NAME"),
                getIntent().getLongExtra("STUDENTID", 0), getIntent().getStringExtra("PHOTO"), getIntent().getLongExtra("GROUPID", 0));
    }
}
