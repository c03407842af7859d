/*
 * Implemented by controllers that expose the view they manage.
 */
package com.calviza.filliboyakatalog.folioview.controller;

import android.view.View;

public interface ViewController
{
	public View getView();
}
