/*
 * Ways to capture document images, parsed by exact enum name.
 */
package me.didit.sdk.models.session

enum class ImageCaptureMethod { UPLOAD, CAMERA_SCAN }
