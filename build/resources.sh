#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class output, res for aapt) and runs aapt,
# which makes eu.talvirix.trial.R, the libraries' R classes and the resource package that
# Robolectric reads. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=()
for a in $t/aars/*.aar; do
  n=$(basename "$a" .aar); d=$t/aar/$n
  mkdir -p "$d" && (cd "$d" && jar xf "../../../$a")
  out=$t/classes; case "$n" in androidx.test*) out=$t/test-classes;; esac
  [ -f "$d/classes.jar" ] && (cd $out && jar xf "../aar/$n/classes.jar")
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
rm -rf $t/classes/META-INF $t/test-classes/META-INF
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout:android.support.v7.recyclerview:com.afollestad.materialdialogs:me.zhanghai.android.materialprogressbar \
  -M AndroidManifest.xml -S res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=eu.talvirix.trial
P
