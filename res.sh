# Run by Maven (generate-sources): unpacks the AARs, makes every R class and the resource package
# with Debian's aapt, writes Robolectric's test_config.properties, and lays the sources that build
# (src/main/java less the files listed in build-excludes.txt) in target/app-src.
set -e
T=target; mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES="-S src/main/res"; PKGS="com.obnoria.module"
for f in $T/aar/*.aar; do
  d=${f%.aar}; rm -rf $d; mkdir -p $d; (cd $d && unzip -qo ../$(basename $f))
  [ -f $d/classes.jar ] && for o in classes aar-classes; do mkdir -p $T/$o; (cd $T/$o && unzip -qo ../../$d/classes.jar -x "META-INF/*"); done
  [ -d $d/res ] && RES="$RES -S $d/res"
  p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2); PKGS="$PKGS:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages $PKGS
cat > $T/test-classes/com/android/tools/test_config.properties <<E2
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.obnoria.house
E2
rm -rf $T/app-src; cp -r src/main/java $T/app-src
grep -v '^\s*\(#\|$\)' build-excludes.txt | while read -r f; do rm "$T/app-src/${f#src/main/java/}"; done
# ObjectBox's JNI library is served for Linux x86-64 only (objectbox-linux). On an arm64 machine,
# unless the pom names an arm64 build (objectbox-linux-arm64), build the stand-in
# (stubs/objectbox-jni, stores nothing) where io.objectbox.internal.NativeLibraryLoader finds it:
# the class-path resource /native/libobjectbox-jni-linux-arm64.so, which it unpacks and loads.
OBX=$T/classes/native/libobjectbox-jni-linux-arm64.so
if [ "$(uname -m)" = aarch64 ] && ! grep -q '<artifactId>objectbox-linux-arm64</artifactId>' pom.xml; then
  if [ ! -f $OBX ] || [ -n "$(find stubs/objectbox-jni -name '*.c' -newer $OBX)" ]; then
    JH=${JAVA_HOME:-}; [ -f "$JH/include/jni.h" ] || JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
    mkdir -p $T/classes/native
    gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o $OBX stubs/objectbox-jni/*.c
  fi
fi
