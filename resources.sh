#!/usr/bin/env bash
# Run by Maven: puts the AARs' classes on the class path, makes R and the resource apk with aapt.
set -e
cd target
rm -rf aars r && mkdir -p aars r classes
for aar in aar/*.aar; do
  dir=aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d classes; done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"):
done
# aapt v1 doesn't know some newer syntax of the AARs' values.
find aars -path '*/res/values*' -name '*.xml' | xargs sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's#<attr name="android:lStar"/>##g'
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r --extra-packages "${packages%:}" -F resources.ap_
sed -i 's/\(ColorStateListItem_lStar\)\( *= *[0-9]*;\)/\1\2 public static final int ColorStateListItem_android_lStar\2/' r/androidx/core/R.java
