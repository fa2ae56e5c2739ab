# 宝石匠 (gem cutter): gems once (zhi20), then the gem inlay screen (needs equipment in the bag).
if 128 false 20
  39 "宝石匠" "送你几颗宝石。三颗一样的宝石可以在背包里合成一颗更好的。" "npc12" false
  117 0 0 5                 # 5 x 碎裂的红色宝石 (grade 0, colour 0)
  117 0 2 2                 # 2 x 碎裂的蓝色宝石
  41 "得到5个碎裂的红色宝石和2个碎裂的蓝色宝石"
  set zhi20 1
end
39 "宝石匠" "把背包里的装备拿来，我帮你镶嵌宝石。" "npc12" false
119
