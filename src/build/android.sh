#!/usr/bin/env bash
# Android steps that Maven has no plugin for, run by maven-antrun-plugin in generate-sources:
# unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}, puts their
# classes on the class path (target/classes, target/test-classes), makes R for the app and for
# every library package with aapt, and compiles src/main/aidl with aidl.
set -euo pipefail
framework=$1
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/generated-sources/aidl

for scope in main test; do
  classes=$t/classes; [ $scope = test ] && classes=$t/test-classes
  for aar in $t/aar/$scope/*/*.aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] && continue
    mkdir -p "$dir" && (cd "$dir" && jar xf "$OLDPWD/$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd $classes && jar xf "$OLDPWD/$jar" && rm -rf META-INF/MANIFEST.MF)
    done
    # aapt v1 reads no <id name="..."/> in values files
    [ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's/<id name=/<item type="id" name=/g' {} +
  done
done

res=(); packages=()
for dir in $t/aar/main/*/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(grep -oE '\spackage="[^"]+"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_

echo 'parcelable android.os.Bundle;' > $t/framework.aidl
aidl --lang=java -o $t/generated-sources/aidl -I src/main/aidl -p $t/framework.aidl \
  $(find src/main/aidl -name '*.aidl')
