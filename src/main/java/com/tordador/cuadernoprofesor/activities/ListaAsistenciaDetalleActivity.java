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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListaAsistenciaDetalleFragment fragment = new ListaAsistenciaDetalleFragment();
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        fragment.bindStudent(ImageLoader.create(this, getSupportFragmentManager()), getIntent().getStringExtra("NAME"),
                getIntent().getLongExtra("STUDENTID", 0), getIntent().getStringExtra("PHOTO"), getIntent().getLongExtra("GROUPID", 0));
    }
}
