# Unpacks the AARs that Maven resolved, then makes R, the resource apk and Robolectric's config with Debian's aapt.
set -e
t=$PWD/target
mkdir -p $t/aar $t/r $t/classes $t/test-classes/com/android/tools
s=(-S src/main/res)
p=
for a in $(tr : ' ' < $t/aars.txt); do
  d=$t/aar/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/classes; done
  [ -d $d/res ] && s+=(-S $d/res) && grep -rl '<id name=' $d/res | xargs -r sed -i 's/<id name=/<item type="id" name=/'
  p=$p:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml \
  "${s[@]}" --extra-packages ${p#:} -J $t/r -F $t/res.apk
javac -d $t/classes $(find $t/r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.example.cozinhawebview\n' \
  $t/res.apk $PWD/src/main/AndroidManifest.xml $t/assets > $t/test-classes/com/android/tools/test_config.properties
