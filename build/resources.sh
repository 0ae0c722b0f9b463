#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path (target/classes) and links src/main/res with the
# libraries' res through Debian's aapt into the R classes and the resource package Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
GEN=$T/generated-sources/r
rm -rf $T/aar/x $T/r.new
mkdir -p $T/aar/x $T/r.new $T/classes $T/test-classes/com/android/tools
res=()
pkgs=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/x/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  rm -rf $T/classes/META-INF $T/classes/module-info.class
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 refuses <id name="x"/> in values files; <item type="id"> says the same.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r.new -F $T/resources.ap_
# src/main/java carries its own copies of these libraries' R classes, which the pom leaves out of the
# compile by path; aapt's copies go to a root of their own that the pom compiles on its own.
rm -rf "$GEN" $T/generated-sources/library-r
for pkg in androidx/cardview androidx/coordinatorlayout androidx/test/core; do
  mkdir -p $T/generated-sources/library-r/$pkg
  mv $T/r.new/$pkg/R.java $T/generated-sources/library-r/$pkg/
done
mkdir -p "$(dirname "$GEN")"
mv $T/r.new "$GEN"
printf 'android_resource_apk=%s\nandroid_custom_package=solredor.MobileVoip\n' "$(cd $T && pwd)/resources.ap_" \
  > $T/test-classes/com/android/tools/test_config.properties
