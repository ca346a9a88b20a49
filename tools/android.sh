#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the Android libraries (AARs) that it fetched into target/aar onto the
# class path and compiles the app's resources with theirs by Debian's aapt 1, which knows framework attributes up to
# API 29 and no aapt2 syntax, so copies of the libraries' resources are rewritten where it can't read them.
set -euo pipefail
t=target; c=$t/classes; g=$t/gen
rm -rf $g; mkdir -p $c $g $t/test-classes/com/android/tools
res=(); pkgs=()
for f in $t/aar/*.aar; do
    d=${f%.aar}; rm -rf $d; unzip -qo $f -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $c; done
    [ -s $d/R.txt ] && pkgs+=($(grep -om1 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
    [ -d $d/res ] || continue
    res+=(-S $d/res)
    find $d/res -name '*.xml' -exec perl -0pi -e 'BEGIN { open F, "'$d'/res/values/values.xml"; local $/; %m = <F> =~ /<macro name="(\w+)">([^<]*)</g }
        s/\s*<macro .*?<\/macro>//g; s/\@macro\/(\w+)/$m{$1}/g;
        s/<id name=/<item type="id" name=/g;
        s/<attr format="[^"]*" name="android:/<attr name="android:/g;
        s/<attr name="android:lStar"\/>|android:lStar="[^"]*"//g;
        s/\@android:color\/system_\w+/#ff808080/g;
        s/<dimen name="(\w+)">(\d+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;' {} +
    [ -d $d/res/layout ] && sed -i 's/"@id\//"@+id\//g' $d/res/layout/*.xml
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $g -F $t/resources.ap_
# The committed R.java is the app's own; the libraries' R classes need the lStar field that was dropped above.
rm -r $g/com/altaria
find $g -name R.java -exec perl -pi -e 's/(int ColorStateListItem_lStar = (\d+);)/$1 public static final int ColorStateListItem_android_lStar = $2;/' {} +
javac -nowarn -d $c $(find $g -name R.java)
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
