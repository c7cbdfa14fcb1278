#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes R with Debian's aapt (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; rm -rf $T/aarx; mkdir -p $T/aarx $T/gen $T/classes $T/test-classes
res=(); pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for a in $T/aar/$scope/*.aar; do
    [ -e "$a" ] && [ ! -e "$T/aar/main/${a##*/}" -o $scope = main ] || continue
    d=$T/aarx/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' {} +
        res+=(-S "$d/res")
      fi
    fi
  done
done
rm -rf $T/aar
# Robolectric reads the manifest from the APK: it also declares the activities that tests and the example start.
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity"/><activity android:name="me.didit.example.ExampleActivity"/></application>#' \
  src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --non-constant-id --auto-add-overlay -M $T/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/gen -F $T/res.apk
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
mkdir -p $T/test-classes/com/android/tools
echo "android_resource_apk=$PWD/$T/res.apk" > $T/test-classes/com/android/tools/test_config.properties
