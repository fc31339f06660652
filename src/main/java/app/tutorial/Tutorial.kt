/*
 * One serializable tutorial page holding resource ids for its image, title and description.
 */
package app.tutorial

import java.io.Serializable

data class Tutorial(
        val image: Int,
        val title: Int,
        val description: Int
): Serializable
