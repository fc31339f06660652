// Stand-in for the tag view library (com.veinhorn.tagview), which no registry serves: a tag is a
// TextView.
package com.veinhorn.tagview

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class TagView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs)
