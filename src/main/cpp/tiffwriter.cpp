// libtiffwriter: the native side of NativeTIFFWriter and TIFFWriter. It writes one TIFF page per
// Bitmap (or per image file, decoded with BitmapFactory) with libtiff, to a file or to memory.
#include <jni.h>
#include <tiffio.h>

#include <algorithm>
#include <cstring>
#include <string>
#include <vector>

namespace {

struct UserField {
    std::string name;
    int tag;
    TIFFDataType type;
    jint intValue;
    jdouble doubleValue;
    std::string stringValue;
};

// The public fields of a TIFFWriterParameters.
struct Parameters {
    int binarizeFilter;
    int dpi;
    int compression;
    std::vector<UserField> fields;

    Parameters(JNIEnv *env, jobject parameters) {
        jclass cls = env->GetObjectClass(parameters);
        binarizeFilter = env->GetIntField(parameters, env->GetFieldID(cls, "binarizeFilter", "I"));
        dpi = env->GetIntField(parameters, env->GetFieldID(cls, "dpi", "I"));
        jobject option = env->GetObjectField(parameters, env->GetFieldID(
                cls, "compression", "Lio/gallero/tiffwriter/model/TIFFWriterCompressionOptions;"));
        compression = env->GetIntField(option, env->GetFieldID(env->GetObjectClass(option), "id", "I"));

        jobject list = env->GetObjectField(parameters, env->GetFieldID(cls, "userDefinedFields", "Ljava/util/ArrayList;"));
        jclass listClass = env->GetObjectClass(list);
        jint size = env->CallIntMethod(list, env->GetMethodID(listClass, "size", "()I"));
        jmethodID get = env->GetMethodID(listClass, "get", "(I)Ljava/lang/Object;");
        for (jint i = 0; i < size; i++) {
            jobject field = env->CallObjectMethod(list, get, i);
            jclass fieldClass = env->GetObjectClass(field);
            jobject type = env->GetObjectField(field, env->GetFieldID(
                    fieldClass, "fieldType", "Lio/gallero/tiffwriter/model/TIFFWriterUserDefinedFieldType;"));
            UserField f{string(env, env->GetObjectField(field, env->GetFieldID(fieldClass, "fieldName", "Ljava/lang/String;"))),
                        env->GetIntField(field, env->GetFieldID(fieldClass, "fieldTag", "I")), TIFF_NOTYPE, 0, 0, ""};
            jobject value;
            switch (env->GetIntField(type, env->GetFieldID(env->GetObjectClass(type), "id", "I"))) {
                case 0:  // NumericInteger
                    value = env->GetObjectField(field, env->GetFieldID(fieldClass, "intValue", "Ljava/lang/Integer;"));
                    if (value == nullptr) continue;
                    f.type = TIFF_SLONG;
                    f.intValue = env->CallIntMethod(value, env->GetMethodID(env->GetObjectClass(value), "intValue", "()I"));
                    break;
                case 1:  // NumericDouble
                    value = env->GetObjectField(field, env->GetFieldID(fieldClass, "doubleValue", "Ljava/lang/Double;"));
                    if (value == nullptr) continue;
                    f.type = TIFF_DOUBLE;
                    f.doubleValue = env->CallDoubleMethod(value, env->GetMethodID(env->GetObjectClass(value), "doubleValue", "()D"));
                    break;
                default:  // String
                    value = env->GetObjectField(field, env->GetFieldID(fieldClass, "stringValue", "Ljava/lang/String;"));
                    if (value == nullptr) continue;
                    f.type = TIFF_ASCII;
                    f.stringValue = string(env, value);
            }
            fields.push_back(f);
        }
    }

    static std::string string(JNIEnv *env, jobject value) {
        const char *chars = env->GetStringUTFChars(static_cast<jstring>(value), nullptr);
        std::string result(chars);
        env->ReleaseStringUTFChars(static_cast<jstring>(value), chars);
        return result;
    }
};

// Makes the user-defined tags known to libtiff for the current page.
void mergeFields(TIFF *tif, std::vector<UserField> &fields) {
    std::vector<TIFFFieldInfo> infos;
    for (UserField &f: fields) {
        short count = f.type == TIFF_ASCII ? TIFF_VARIABLE : 1;
        infos.push_back({static_cast<ttag_t>(f.tag), count, count, f.type, FIELD_CUSTOM, 1, 0, &f.name[0]});
    }
    if (!infos.empty()) TIFFMergeFieldInfo(tif, infos.data(), infos.size());
}

bool writePage(JNIEnv *env, TIFF *tif, jobject bitmap, const Parameters &p) {
    jclass cls = env->GetObjectClass(bitmap);
    jint width = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getWidth", "()I"));
    jint height = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getHeight", "()I"));
    jintArray array = env->NewIntArray(width * height);
    env->CallVoidMethod(bitmap, env->GetMethodID(cls, "getPixels", "([IIIIIII)V"), array, 0, width, 0, 0, width, height);
    if (env->ExceptionCheck()) return false;
    std::vector<jint> pixels(width * height);
    env->GetIntArrayRegion(array, 0, width * height, pixels.data());
    env->DeleteLocalRef(array);

    bool binary = p.binarizeFilter > 0;
    bool ok = TIFFSetField(tif, TIFFTAG_IMAGEWIDTH, width) && TIFFSetField(tif, TIFFTAG_IMAGELENGTH, height)
              && TIFFSetField(tif, TIFFTAG_BITSPERSAMPLE, binary ? 1 : 8)
              && TIFFSetField(tif, TIFFTAG_SAMPLESPERPIXEL, binary ? 1 : 3)
              && TIFFSetField(tif, TIFFTAG_PHOTOMETRIC, binary ? PHOTOMETRIC_MINISWHITE : PHOTOMETRIC_RGB)
              && TIFFSetField(tif, TIFFTAG_PLANARCONFIG, PLANARCONFIG_CONTIG)
              && TIFFSetField(tif, TIFFTAG_COMPRESSION, p.compression)
              && TIFFSetField(tif, TIFFTAG_XRESOLUTION, static_cast<float>(p.dpi))
              && TIFFSetField(tif, TIFFTAG_YRESOLUTION, static_cast<float>(p.dpi))
              && TIFFSetField(tif, TIFFTAG_RESOLUTIONUNIT, RESUNIT_INCH)
              && TIFFSetField(tif, TIFFTAG_ROWSPERSTRIP, TIFFDefaultStripSize(tif, 0));
    for (const UserField &f: p.fields) {
        if (!ok) break;
        if (f.type == TIFF_SLONG) ok = TIFFSetField(tif, f.tag, f.intValue);
        else if (f.type == TIFF_DOUBLE) ok = TIFFSetField(tif, f.tag, f.doubleValue);
        else ok = TIFFSetField(tif, f.tag, f.stringValue.c_str());
    }

    std::vector<unsigned char> row(binary ? (width + 7) / 8 : width * 3);
    for (jint y = 0; ok && y < height; y++) {
        std::fill(row.begin(), row.end(), 0);
        for (jint x = 0; x < width; x++) {
            jint argb = pixels[y * width + x];
            int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
            if (!binary) {
                row[x * 3] = r, row[x * 3 + 1] = g, row[x * 3 + 2] = b;
            } else if (299 * r + 587 * g + 114 * b < 1000 * p.binarizeFilter) {
                row[x / 8] |= 0x80 >> (x % 8);  // black is 1 in a MinIsWhite page
            }
        }
        ok = TIFFWriteScanline(tif, row.data(), y, 0) >= 0;
    }
    return ok && TIFFWriteDirectory(tif);
}

// Native state of a NativeTIFFWriter: the memory that the buffer variants write into.
struct Writer {
    std::vector<unsigned char> buffer;
    toff_t position = 0;

    // Opens a TIFF with open() and writes one page per source into it, in array order: Bitmaps,
    // or paths that BitmapFactory decodes. An empty array opens nothing and fails.
    template<typename Open>
    static bool write(JNIEnv *env, jobjectArray sources, bool paths, jobject parameters, Open open) {
        if (env->GetArrayLength(sources) == 0) return false;
        Parameters p(env, parameters);
        TIFF *tif = open();
        if (tif == nullptr) return false;
        jclass factory = env->FindClass("android/graphics/BitmapFactory");
        jmethodID decodeFile = env->GetStaticMethodID(factory, "decodeFile", "(Ljava/lang/String;)Landroid/graphics/Bitmap;");
        bool ok = true;
        for (jsize i = 0; ok && i < env->GetArrayLength(sources); i++) {
            jobject source = env->GetObjectArrayElement(sources, i);
            jobject bitmap = paths ? env->CallStaticObjectMethod(factory, decodeFile, source) : source;
            mergeFields(tif, p.fields);  // libtiff forgets merged tags when it starts the next directory
            ok = bitmap != nullptr && !env->ExceptionCheck() && writePage(env, tif, bitmap, p);
            env->DeleteLocalRef(source);
            if (paths) env->DeleteLocalRef(bitmap);
        }
        TIFFClose(tif);
        return ok;
    }

    jboolean toFile(JNIEnv *env, jobjectArray sources, bool paths, jstring target, jobject parameters) {
        return write(env, sources, paths, parameters, [&] {
            const char *path = env->GetStringUTFChars(target, nullptr);
            TIFF *tif = TIFFOpen(path, "w");
            env->ReleaseStringUTFChars(target, path);
            return tif;
        });
    }

    jbyteArray toBuffer(JNIEnv *env, jobjectArray sources, bool paths, jobject parameters) {
        buffer.clear();
        position = 0;
        if (!write(env, sources, paths, parameters, [&] {
            return TIFFClientOpen("memory", "w", this, readProc, writeProc, seekProc, closeProc, sizeProc, nullptr, nullptr);
        })) return nullptr;
        jbyteArray result = env->NewByteArray(buffer.size());
        env->SetByteArrayRegion(result, 0, buffer.size(), reinterpret_cast<const jbyte *>(buffer.data()));
        return result;
    }

    // libtiff's client procedures over buffer.
    static tsize_t readProc(thandle_t handle, tdata_t data, tsize_t count) {
        auto *w = static_cast<Writer *>(handle);
        tsize_t n = w->position >= w->buffer.size() ? 0 : std::min<toff_t>(count, w->buffer.size() - w->position);
        memcpy(data, w->buffer.data() + w->position, n);
        w->position += n;
        return n;
    }

    static tsize_t writeProc(thandle_t handle, tdata_t data, tsize_t count) {
        auto *w = static_cast<Writer *>(handle);
        if (w->position + count > w->buffer.size()) w->buffer.resize(w->position + count);
        memcpy(w->buffer.data() + w->position, data, count);
        w->position += count;
        return count;
    }

    static toff_t seekProc(thandle_t handle, toff_t offset, int whence) {
        auto *w = static_cast<Writer *>(handle);
        if (whence == SEEK_SET) w->position = offset;
        else if (whence == SEEK_CUR) w->position += offset;
        else w->position = w->buffer.size() + offset;
        return w->position;
    }

    static int closeProc(thandle_t) { return 0; }

    static toff_t sizeProc(thandle_t handle) { return static_cast<Writer *>(handle)->buffer.size(); }
};

Writer *writer(jlong ptr) { return reinterpret_cast<Writer *>(ptr); }

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_io_gallero_tiffwriter_NativeTIFFWriter_ctor(JNIEnv *, jobject) {
    return reinterpret_cast<jlong>(new Writer());
}

JNIEXPORT void JNICALL Java_io_gallero_tiffwriter_NativeTIFFWriter_dtor(JNIEnv *, jobject, jlong ptr) {
    delete writer(ptr);
}

JNIEXPORT jboolean JNICALL Java_io_gallero_tiffwriter_NativeTIFFWriter_writeTIFF(
        JNIEnv *env, jobject, jlong ptr, jobjectArray bitmaps, jstring target, jobject parameters) {
    return writer(ptr)->toFile(env, bitmaps, false, target, parameters);
}

JNIEXPORT jbyteArray JNICALL Java_io_gallero_tiffwriter_NativeTIFFWriter_writeTIFFToBuffer(
        JNIEnv *env, jobject, jlong ptr, jobjectArray bitmaps, jobject parameters) {
    return writer(ptr)->toBuffer(env, bitmaps, false, parameters);
}

JNIEXPORT jboolean JNICALL Java_io_gallero_tiffwriter_NativeTIFFWriter_writeTIFFFromFilePaths(
        JNIEnv *env, jobject, jlong ptr, jobjectArray paths, jstring target, jobject parameters) {
    return writer(ptr)->toFile(env, paths, true, target, parameters);
}

JNIEXPORT jbyteArray JNICALL Java_io_gallero_tiffwriter_NativeTIFFWriter_writeTIFFFromFilePathsToBuffer(
        JNIEnv *env, jobject, jlong ptr, jobjectArray paths, jobject parameters) {
    return writer(ptr)->toBuffer(env, paths, true, parameters);
}

JNIEXPORT jboolean JNICALL Java_io_gallero_tiffwriter_TIFFWriter_writeTIFF(
        JNIEnv *env, jclass, jobjectArray bitmaps, jstring target, jobject parameters) {
    return Writer().toFile(env, bitmaps, false, target, parameters);
}

JNIEXPORT jboolean JNICALL Java_io_gallero_tiffwriter_TIFFWriter_writeTIFFFromFilePaths(
        JNIEnv *env, jclass, jobjectArray paths, jstring target, jobject parameters) {
    return Writer().toFile(env, paths, true, target, parameters);
}

}  // extern "C"
