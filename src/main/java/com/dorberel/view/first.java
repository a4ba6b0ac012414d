/*
 * Empty support-library Fragment with no layout or behaviour of its own.
 */
package com.dorberel.view;

import android.support.v4.app.Fragment;

public class first extends Fragment {  
}
