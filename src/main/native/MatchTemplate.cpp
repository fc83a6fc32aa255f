#include <jni.h>
#include <opencv2/imgproc.hpp>

// Wraps both pixel arrays as one-channel float images and runs cv::matchTemplate with the method code
// unchanged. An OpenCV error, such as an unknown method code, is thrown as IllegalArgumentException.
static bool matchTemplate(JNIEnv *env, jfloatArray srcData, jint srcWidth, jint srcHeight,
                          jfloatArray templateData, jint templateWidth, jint templateHeight,
                          jint method, cv::Mat &result) {
    jfloat *src = env->GetFloatArrayElements(srcData, NULL);
    jfloat *templ = env->GetFloatArrayElements(templateData, NULL);
    bool matched = true;
    try {
        cv::Mat srcMat(srcHeight, srcWidth, CV_32FC1, src);
        cv::Mat templateMat(templateHeight, templateWidth, CV_32FC1, templ);
        cv::matchTemplate(srcMat, templateMat, result, method);
    } catch (const cv::Exception &e) {
        env->ThrowNew(env->FindClass("java/lang/IllegalArgumentException"), e.what());
        matched = false;
    }
    env->ReleaseFloatArrayElements(templateData, templ, JNI_ABORT);
    env->ReleaseFloatArrayElements(srcData, src, JNI_ABORT);
    return matched;
}

extern "C" JNIEXPORT jfloatArray JNICALL Java_com_quamevio_opencv_MatchTemplate_cvMatchTemplate(
        JNIEnv *env, jclass, jfloatArray srcData, jint srcWidth, jint srcHeight,
        jfloatArray templateData, jint templateWidth, jint templateHeight, jint method) {
    cv::Mat result;
    if (!matchTemplate(env, srcData, srcWidth, srcHeight, templateData, templateWidth,
                       templateHeight, method, result)) {
        return NULL;
    }
    jsize length = (jsize) result.total();
    jfloatArray scores = env->NewFloatArray(length);
    env->SetFloatArrayRegion(scores, 0, length, result.ptr<jfloat>());
    return scores;
}

extern "C" JNIEXPORT jintArray JNICALL Java_com_quamevio_opencv_MatchTemplate_cvMatchTemplateBestPoint(
        JNIEnv *env, jclass, jfloatArray srcData, jint srcWidth, jint srcHeight,
        jfloatArray templateData, jint templateWidth, jint templateHeight, jint method) {
    cv::Mat result;
    if (!matchTemplate(env, srcData, srcWidth, srcHeight, templateData, templateWidth,
                       templateHeight, method, result)) {
        return NULL;
    }
    cv::Point minLoc;
    cv::Point maxLoc;
    cv::minMaxLoc(result, NULL, NULL, &minLoc, &maxLoc);
    cv::Point best = (method == cv::TM_SQDIFF || method == cv::TM_SQDIFF_NORMED) ? minLoc : maxLoc;
    jint point[2] = { best.x, best.y };
    jintArray bestPoint = env->NewIntArray(2);
    env->SetIntArrayRegion(bestPoint, 0, 2, point);
    return bestPoint;
}
