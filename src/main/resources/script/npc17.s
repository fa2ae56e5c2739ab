# 铁匠 (smith): stones and a helmet once (zhi24), then the strengthen screen (needs equipment in the bag).
if 128 false 24
  39 "铁匠" "强化装备要用强化石，这些送你。" "npc17" false
  118 0 3                   # 3 x 强化石
  118 1 1                   # 1 x 天界石 (always succeeds)
  83 1 false                # 盔1
  41 "得到3个强化石、1个天界石和盔1"
  set zhi24 1
end
39 "铁匠" "把背包里的装备拿来，我帮你强化。" "npc17" false
120
