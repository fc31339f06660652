// Stand-in for the image cropper library (com.theartofdev.edmodo.cropper), which no registry
// serves: the crop shapes.
package com.theartofdev.edmodo.cropper

class CropImageView private constructor() {
    enum class CropShape { RECTANGLE, OVAL }
}
