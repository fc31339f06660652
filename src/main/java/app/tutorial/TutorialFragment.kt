/*
 * Shows a single tutorial page. newInstance stores the Tutorial in the fragment arguments,
 * onCreateView inflates the tutorial layout, and onViewCreated reads the Tutorial back and binds
 * its image and text resources into views looked up through ResourceIds.
 */
package app.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.bitmaps.ResourceIds
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.ui.shared.BaseFragment

class TutorialFragment : BaseFragment() {

    companion object {

        fun newInstance(tutorial: Tutorial): TutorialFragment {
            val fragment = TutorialFragment()
            val args = Bundle()
            // The key must match the one read back in onViewCreated.
            args.putSerializable("ARG_TUTORIAL", tutorial)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tutorial, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Requires arguments set by newInstance; without them the cast throws.
        val tutorial = arguments?.getSerializable("ARG_TUTORIAL") as Tutorial

        // requireView succeeds here because the view already exists in onViewCreated.
        requireView().findViewById<ImageView>(
                ResourceIds.image
        ).setImageResource(tutorial.image)
        requireView().findViewById<TextView>(ResourceIds.title).setText(tutorial.title)
        requireView().findViewById<TextView>(
                ResourceIds.description
        ).setText(tutorial.description)
    }
}
